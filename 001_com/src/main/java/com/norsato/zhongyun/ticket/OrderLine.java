package com.norsato.zhongyun.ticket;

/**
 * 订单中的车票
 * 
 *
 */
public final class OrderLine {
	/**
	 * Plain, non-persistent line item. count defaults to 0 and is not checked for negative values.
	 */
	private String name;
	private String remark;
	private String id;
	private String unit;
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
	
	public final void setRemark(String r) {
		this.remark = r;
	}
	
	public final String getRemark() {
		return this.remark;
	}
	
	public final void setUnit(String u) {
		this.unit = u;
	}
	
	public final String getUnit() {
		return this.unit;
	}
	
	public final void setCount(int count) {
		this.count = count;
	}
	
	public final int getCount() {
		return count;
	}
	

}
