/*
 * Holds one saved search (departure and arrival station codes, query text and a timestamp) as an
 * AbstractPersistent record built from a TicketStore and a name.
 */
package com.norsato.zhongyun.ticket;

import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

/**
 * 搜索记录
 */
public class BookingSearch extends AbstractPersistent {
    private String fromStation;
    private String toStation;
    private String queryText;

    /**
     * Null until refreshTimestamp is first called.
     */
    private Date timestamp;

    public BookingSearch(com.norsato.zhongyun.ticket.store.TicketStore store, String name) {
        super(store, name);
    }

    public final String getFromStation() {
        return fromStation;
    }

    public final void setFromStation(String stationCode) {
        this.fromStation = stationCode;
    }

    public final String getQueryText() {
        return queryText;
    }

    public final void setToStation(String stationCode) {
        this.toStation = stationCode;
    }

    public final String getToStation() {
        return toStation;
    }

    public final void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * The setters call neither markChanged nor flush, so field values set after this call are not
     * passed through them until the next refresh.
     */
    public final void refreshTimestamp() {
        this.timestamp = new Date();
        markChanged();
        flush();
    }
}
