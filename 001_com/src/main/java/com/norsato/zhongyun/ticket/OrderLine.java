/*
 * Holds one passenger entry of an order: name, mobile, id, id card and count. It is a plain final
 * class, not a persistent record, and is the type that OrderRepository.saveOrder accepts.
 */
package com.norsato.zhongyun.ticket;

/**
 * 订单中的车票
 * 
 *
 */
public final class OrderLine {
	private String name;
	private String mobile;
	private String id;
	private String idCard;
	/**
	 * Defaults to 0 until setCount is called; no range is enforced.
	 */
	private int count;
	
	public final void setId(String id) {
		this.id = id;
	}
	
	public final String getId() {
		return this.id;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	public final String getMobile() {
		return this.mobile;
	}
	
	public final void setIdCard(String idCard) {
		this.idCard = idCard;
	}
	
	public final String getIdCard() {
		return this.idCard;
	}
	
	public final void setCount(int count) {
		this.count = count;
	}
	
	public final int getCount() {
		return count;
	}
	

}
