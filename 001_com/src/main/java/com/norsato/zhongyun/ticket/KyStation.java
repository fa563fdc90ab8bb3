/*
 * Holds one station's descriptive data as a persistent record: name, code, phone list, address,
 * text fields, icon ints, several location strings and an in-memory Bitmap. Members are plain
 * accessors that store and return references as given. touch stamps the current time and then
 * calls saveIfSuppressed and save, in that order, as Coach and KyOrder do. The timestamp has no
 * getter.
 */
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
	
	private String name;
	private String code; // 车站代码
	/**
	 * Raw List, so the element type is not fixed here.
	 */
	private List telephones;
	private String address;
	private String description;
	/**
	 * Plain ints with no checks in this class; zero is the default until a setter is called.
	 */
	private int icon;
	private int backgroundIcon;
	/**
	 * point, pointWgs84 and gis are three separate strings; this class never converts or syncs one
	 * from another.
	 */
	private String point;
	private String pointWgs84;
	private String gis;
	private String level;
	private String intro;
	private String picture;
	private String logo;
	/**
	 * An android.graphics.Bitmap object held by reference alongside the string fields. The setter
	 * stores whatever object it is given, null included.
	 */
	private Bitmap bitmap;
	private Date timestamp;
	
	/**
	 * The PayService, here named dataService, becomes the base class provider, as it does in the
	 * other ticket records.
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
	
	public final void setLogo(String p) {
		this.logo = p;
	}
	
	public final String getLogo() {
		return this.logo;
	}
	
	public final void setPicture(String e) {
		this.picture = e;
	}
	
	public final String getPicture() {
		return this.picture;
	}
	
	public final void setPointWgs84(String c) {
		this.pointWgs84 = c;
	}
	
	public final String getPointWgs84() {
		return this.pointWgs84;
	}
	
	public final void setLevel(String l) {
		this.level = l;
	}
	
	public final String getLevel() {
		return this.level;
	}
	
	public final void setGis(String d) {
		this.gis = d;
	}
	
	public final String getGis() {
		return this.gis;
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
	
	/**
	 * Keeps the caller's list object, and getTelephones returns that same list, so later changes
	 * to it on either side are visible to both.
	 */
	public final void setTelephones(List telephones) {
		this.telephones = telephones;
	}
	
	public final List getTelephones() {
		return this.telephones;
	}
	
	public final void setAddress(String address) {
		this.address = address;
	}
	
	public final String getAddress() {
		return this.address;
	}
	
	public final void setDescription(String description) {
		this.description = description;
	}
	
	public final String getDescription() {
		return this.description;
	}

	public final void setIcon(int icon) {
		this.icon = icon;
	}
	
	public final int getIcon() {
		return icon;
	}

	public final void setBackgroundIcon(final int backgroundIcon) {
		this.backgroundIcon = backgroundIcon;
	}
	
	public final int getBackgroundIcon() {
		return this.backgroundIcon;
	}
	
	public final void setPoint(String p) {
		this.point = p;
	}
	
	public final String getPoint() {
		return this.point;
	}
	
	/**
	 * The time is set first so that the following saveIfSuppressed and save calls see it.
	 */
	public final void touch() {
        this.timestamp = new Date();
        
        this.saveIfSuppressed();
        this.save();
    }
}
