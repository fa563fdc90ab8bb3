package com.norsato.zhongyun.ticket;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.ticket.pay.PayService;

import java.util.Date;

/**
 * Ticket details. Unlike the other entities it has no timestamp or touch method, so saving is left
 * to the caller.
 */
public class KyTicket extends AbstractPersistent {

	/**
	 * Kept exactly as set and returned unchanged.
	 */
	private String password;
	private String passengerName;
	private String idNumber;
	private String seatNo;
	private String carriageNo;
	private String trainNo;
	private String fromStation;
	private String toStation;
	/**
	 * The Date is stored by reference, not copied, so changing the caller's Date object later also
	 * changes this ticket.
	 */
	private Date issueTime;
	private String ticketType;
	
	/**
	 * The PayService and id go straight to the persistence base class.
	 */
	public KyTicket(PayService payService, String id) {
		super(payService, id);
	}

	public final void setPassword(String p) {
		this.password = p;
	}
	
	public final String getPassword() {
		return this.password;
	}
	
	public final void setIssueTime(Date t) {
		this.issueTime = t;
	}
	
	public final Date getIssueTime() {
		return this.issueTime;
	}
	
	public final void setPassengerName(String name) {
		this.passengerName = name;
	}
	
	public final String getPassengerName() {
		return passengerName;
	}
	
	public final void setIdNumber(String id) {
		this.idNumber = id;
	}
	
	public final String getIdNumber() {
		return idNumber;
	}
	
	public final void setSeatNo(String s) {
		this.seatNo = s;
	}
	
	public final String getSeatNo() {
		return seatNo;
	}
	
	public final void setCarriageNo(final String carNo) {
		this.carriageNo = carNo;
	}
	
	public final String getCarriageNo() {
		return carriageNo;
	}
	
	public final void setTrainNo(String trainNo) {
		this.trainNo = trainNo;
	}
	
	public final String getTrainNo() {
		return this.trainNo;
	}
	
	public final void setFromStation(String f) {
		this.fromStation = f;
	}
	
	public final String getFromStation() {
		return this.fromStation;
	}
	
	public final void setToStation(String t) {
		this.toStation = t;
	}
	
	public final String getToStation() {
		return this.toStation;
	}
	
	public final void setTicketType(String type) {
		this.ticketType = type;
	}
	
	public final String getTicketType() {
		return this.ticketType;
	}
}
