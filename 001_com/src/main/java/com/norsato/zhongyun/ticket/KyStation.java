package com.norsato.zhongyun.ticket;

import android.graphics.Bitmap;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.ticket.pay.PayService;

import java.util.Date;
import java.util.List;

/**
 * 车站信息
 * 
 *
 */
public class KyStation extends AbstractPersistent {
	
	/**
	 * Station data. Every setter stores its value as given, without checks.
	 */
	private String name;
	private String code; // 车站代码
	/**
	 * Raw List, so the element type is not fixed here. lineCount is set separately and is not
	 * derived from this list, so the two can disagree.
	 */
	private List lines;
	private String address;
	private String postcode;
	private int sortOrder;
	private int lineCount;
	private String province;
	private String city;
	private String district;
	private String level;
	private String intro;
	private String email;
	private String phone; // 联系电话
	/**
	 * The Bitmap is held by reference in memory alongside the persisted fields.
	 */
	private Bitmap bitmap;
	private Date timestamp;
	
	/**
	 * The data service and key go straight to the persistence base class.
	 */
	public KyStation(PayService dataService, String key) {
		super(dataService, key);
	}
	
	public final void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public final Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public final void setIntro(String in) {
		this.intro = in;
	}
	
	public final String getIntro() {
		return this.intro;
	}
	
	public final void setPhone(String p) {
		this.phone = p;
	}
	
	public final String getPhone() {
		return this.phone;
	}
	
	public final void setEmail(String e) {
		this.email = e;
	}
	
	public final String getEmail() {
		return this.email;
	}
	
	public final void setCity(String c) {
		this.city = c;
	}
	
	public final String getCity() {
		return this.city;
	}
	
	public final void setLevel(String l) {
		this.level = l;
	}
	
	public final String getLevel() {
		return this.level;
	}
	
	public final void setDistrict(String d) {
		this.district = d;
	}
	
	public final String getDistrict() {
		return this.district;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final String getName() {
		return name;
	}
	
	public final void setCode(String code) {
		this.code = code;
	}
	
	public final String getCode() {
		return this.code;
	}
	
	public final void setLines(List l) {
		this.lines = l;
	}
	
	public final List getLines() {
		return this.lines;
	}
	
	public final void setAddress(String address) {
		this.address = address;
	}
	
	public final String getAddress() {
		return this.address;
	}
	
	public final void setPostcode(String pc) {
		this.postcode = pc;
	}
	
	public final String getPostcode() {
		return this.postcode;
	}

	public final void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public final int getSortOrder() {
		return sortOrder;
	}

	public final void setLineCount(final int count) {
		this.lineCount = count;
	}
	
	public final int getLineCount() {
		return this.lineCount;
	}
	
	public final void setProvince(String p) {
		this.province = p;
	}
	
	public final String getProvince() {
		return this.province;
	}
	
	/**
	 * The timestamp is set before saving so the stored record carries it. This class offers no
	 * getter for it.
	 */
	public final void touch() {
        this.timestamp = new Date();
        
        this.saveIfSuppressed();
        this.save();
    }
}
