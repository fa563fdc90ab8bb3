/*
 * Holds one coach run's route, schedule, fare, seat and vehicle data as a persistent record that
 * is built from a PayService and an id. Almost every member is a plain accessor. The enabled state
 * is kept as an int flag. touch is the one method with side effects: it stamps the current time,
 * then calls saveIfSuppressed and save on the inherited persistence base, in that order.
 */
package com.norsato.zhongyun.ticket;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.ticket.pay.PayService;

import java.util.Date;

/**
 * 车次信息
 * 
 *
 */
public class Coach extends AbstractPersistent {

    /**
     * Raw fields of one coach run. None of the setters validate or cross-check values, so the
     * seat count and price may be negative.
     */
    private double price;
    private String number;
    private Date departureTime;
    private String startStation;
    private String endStation;
    private String title;
    private int seatCount;
    private int mileage;
    /**
     * Only setEnabled writes this field, so it holds 1 or 0; isEnabled treats any value other than
     * 1 as disabled.
     */
    private int enabledFlag;
    private int state;
    private String busType;
	private String startStationCode;
	private String endStationCode;
	private String name;
	/**
	 * Private and written only by touch, so it stays null until touch is first called.
	 */
	private Date timestamp;
    
	/**
	 * The PayService is handed to the base class as its provider, together with the id.
	 */
	public Coach(PayService payService, String id) {
		super(payService, id);
	}
	
    public final void setStartStationCode(String code) {
    	this.startStationCode = code;
    }
    
    public final String getStartStationCode() {
    	return this.startStationCode;
    }
    
    public final void setEndStationCode(String code) {
    	this.endStationCode = code;
    }
    
    public final String getEndStationCode() {
    	return this.endStationCode;
    }
    
    public final void setBusType(String r) {
    	this.busType = r;
    }
    
    public final String getBusType() {
    	return this.busType;
    }
    
    public final void setName(String n) {
    	this.name = n;
    }
    
    public final String getName() {
    	return this.name;
    }
    
    public final void setNumber(String n) {
    	this.number = n;
    }
    
    public final String getNumber() {
    	return this.number;
    }
    
    public final void setPrice(double p) {
    	this.price = p;
    }

    public final double getPrice() {
        return price;
    }

    public final void setDepartureTime(Date time) {
    	this.departureTime = time;
    }

    public final Date getDepartureTime() {
        return departureTime;
    }

    /**
     * The raw departureTime, null included, is passed to AppUtil.formatTime, so the text layout is
     * whatever that helper produces.
     */
    public final String formatDepartureTime() {
    	return AppUtil.formatTime(departureTime);
    }
    
    public final void setStartStation(String s) {
    	this.startStation = s;
    }

    public final void setEndStation(String s) {
    	this.endStation = s;
    }
    
    public final String getStartStation() {
    	return startStation;
    }
    
    public final String getEndStation() {
    	return endStation;
    }
    
    public final void setTitle(String m) {
    	this.title = m;
    }
    
    public final String getTitle() {
    	return title;
    }

    public final void setSeatCount(int count) {
        this.seatCount = count;
    }

    public final int getSeatCount() {
        return seatCount;
    }

    public final void setMileage(int i) {
    	this.mileage = i;
    }
    
    public final int getMileage() {
    	return this.mileage;
    }
    
    
    /**
     * Any int is accepted; nothing here maps state to named values.
     */
    public final void setState(int s) {
        this.state = s;
    }

    public final int getState() {
        return state;
    }
    
    /**
     * A boolean is stored as 1 or 0, so setEnabled(true) followed by isEnabled() gives true.
     */
    public final void setEnabled(boolean enabled) {
    	if(enabled) {
    		this.enabledFlag = 1;
    	}else {
    		this.enabledFlag = 0;
    	}
    }
    
    public final boolean isEnabled() {
    	return 1 == this.enabledFlag;
    }
    
    /**
     * The timestamp is set before the two save calls, so whatever they persist already carries the
     * new time. saveIfSuppressed runs before save.
     */
    public final void touch() {
        this.timestamp = new Date();
        
        this.saveIfSuppressed();
        this.save();
    }
    
    /**
     * Returns the field itself rather than a copy, so a caller that mutates the Date changes this
     * coach's timestamp.
     */
    public final Date getTimestamp() {
        return timestamp;
    }
}
