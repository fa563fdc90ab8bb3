/*
 * Holds one issued ticket's details: access password, ticket and seat numbers, boarding entrance
 * and car port, barcode and QR text, coach number, departure time and merchant. It extends the
 * same persistent base as the other records, but it has only plain accessors, with no timestamp or
 * touch method. Values are stored and returned as given.
 */
package com.norsato.zhongyun.ticket;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.ticket.pay.PayService;

import java.util.Date;

public class KyTicket extends AbstractPersistent {

	/**
	 * Stored and returned exactly as set; this class does no encoding or checking.
	 */
	private String password;
	private String ticketNumber;
	private String seatNumber;
	private String entrance;
	private String carPort;
	private String barCode;
	private String qrCode;
	/**
	 * A plain string copy, not a link to a Coach object, so it does not follow later changes to a
	 * Coach's number.
	 */
	private String coachNumber;
	private Date departTime;
	private String merchant;
	
	/**
	 * The PayService becomes the base class provider, with this ticket's id.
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
	
	/**
	 * Keeps the caller's Date reference, and getDepartTime returns that same object.
	 */
	public final void setDepartTime(Date t) {
		this.departTime = t;
	}
	
	public final Date getDepartTime() {
		return this.departTime;
	}
	
	public final void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}
	
	public final String getTicketNumber() {
		return ticketNumber;
	}
	
	public final void setSeatNumber(String seatNumber) {
		this.seatNumber = seatNumber;
	}
	
	public final String getSeatNumber() {
		return seatNumber;
	}
	
	public final void setEntrance(String s) {
		this.entrance = s;
	}
	
	public final String getEntrance() {
		return entrance;
	}
	
	public final void setCarPort(final String carPort) {
		this.carPort = carPort;
	}
	
	public final String getCarPort() {
		return carPort;
	}
	
	public final void setBarCode(String barCode) {
		this.barCode = barCode;
	}
	
	public final String getBarCode() {
		return this.barCode;
	}
	
	public final void setQrCode(String f) {
		this.qrCode = f;
	}
	
	public final String getQrCode() {
		return this.qrCode;
	}
	
	public final void setCoachNumber(String t) {
		this.coachNumber = t;
	}
	
	public final String getCoachNumber() {
		return this.coachNumber;
	}
	
	public final void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	
	public final String getMerchant() {
		return this.merchant;
	}
}
