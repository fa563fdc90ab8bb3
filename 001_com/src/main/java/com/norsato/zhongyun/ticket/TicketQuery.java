/*
 * Carries the search criteria for a coach lookup, passed to OrderRepository.searchCoaches: start
 * and end station strings, a travel date and a page number. All fields are plain and set one by
 * one.
 */
package com.norsato.zhongyun.ticket;

import java.util.Date;

/**
 * 车票查询类
 * 
 *
 */
public final class TicketQuery {
	/**
	 * Free-form strings; nothing here checks that they are non-null or differ from each other.
	 */
	private String startStation;
	private String endStation;
    private Date travelDate;
    /**
     * The page of results, from 1. Defaults to 0.
     */
    private int page;
    
    public final void setPage(int page) {
        this.page = page;
    }

    public final int getPage() {
        return page;
    }
    
    public final void setStartStation(String s) {
    	this.startStation = s;
    }

    public final void setEndStation(String s) {
    	this.endStation = s;
    }
    
    public final String getStartStation() {
    	return this.startStation;
    }
    
    public final String getEndStation() {
    	return this.endStation;
    }
    
    /**
     * Stores the caller's Date reference, not a copy.
     */
    public final void setDate(final Date d) {
        this.travelDate = d;
    }

    public final Date getDate() {
        return this.travelDate;
    }
}
