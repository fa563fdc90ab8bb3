/*
 * Models a ticket order whose lifecycle status is kept as a raw int id, matched against a fixed
 * table of NamedId constants. Buyer, price, payment and ticket fields are plain accessors, and the
 * order also holds a link to the booked Coach. Status helpers compare state with constant ids:
 * getStatusText scans the table for a display name, while isValid, isCompleted and isPartPaid test
 * fixed id sets. pay casts the inherited provider to PayService and delegates to it.
 * flushOrderAndCoach persists the coach before the order.
 */
package com.norsato.zhongyun.ticket;

import com.norsato.tern.NamedId;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.ticket.pay.PayService;

import java.util.Date;

/**
 * 订单信息
 * 
 *
 */
public class KyOrder extends AbstractPersistent {

    /**
     * Status ids have gaps: 11, 12, 15, 21 and 23 to 26 are not defined. The order stores only the
     * raw id in state.
     */
    public static final NamedId statusNew = new NamedId("新订单", 1);
    public static final NamedId statusBooked = new NamedId("预定成功", 2);
    public static final NamedId statusCompleted = new NamedId("交易完成", 3);
    public static final NamedId statusClosed = new NamedId("关闭", 4);
    public static final NamedId statusCancelled = new NamedId("已取消", 5);
    public static final NamedId statusAwaitingPayment = new NamedId("等待付款", 6);
    public static final NamedId statusNoShow = new NamedId("爽约", 7);
    public static final NamedId statusPayFailed = new NamedId("支付失败", 8);
    public static final NamedId statusPaid = new NamedId("支付成功", 9);
    public static final NamedId statusPayConfirming = new NamedId("支付确认中", 10);
    public static final NamedId statusRebooked = new NamedId("已改签", 13);
    public static final NamedId statusRefunded = new NamedId("已退款", 14);
    public static final NamedId statusCompleting = new NamedId("完成订单中", 16);
    public static final NamedId statusCompleteFailed = new NamedId("完成失败", 17);
    public static final NamedId statusRefundRequested = new NamedId("已申请退款", 18);
    public static final NamedId statusRefunding = new NamedId("退款中", 19);
    public static final NamedId statusExpired = new NamedId("订单过期", 20);
    public static final NamedId statusPaidAfterTimeout = new NamedId("超时支付成功", 22);
    public static final NamedId statusTicketSupplemented = new NamedId("已补票", 27);
    
    /**
     * Holds 19 entries, one for each constant above, and getStatusText searches them in this
     * order. A new status constant left out of this array shows as the fallback text.
     */
    public static final NamedId[] allStatusCodes = {statusNew, statusBooked, statusCompleted,
    				statusClosed, statusCancelled,statusAwaitingPayment, statusNoShow, statusPayFailed, statusPaid,
    				statusPayConfirming, statusRebooked, statusRefunded, statusCompleting, statusCompleteFailed,
    				statusRefundRequested, statusRefunding,statusExpired, statusPaidAfterTimeout, statusTicketSupplemented
    				};
    
    private int count;
    private double totalPrice;   
    private String orderNo;
    /**
     * A raw status id. setState accepts any int, including ids with no constant, such as 11.
     */
    private int state;
    private String owner;
    /**
     * Holds a direct reference to the Coach, which flushOrderAndCoach uses to persist the coach
     * together with the order.
     */
    private Coach coach;
    private Date timestamp;
    
    private String idNumber;
	private String name;
	private double payAmount;
	private String ticketsJson;
	private String takerMobile;
    private Date deadline;
    /**
     * Kept as int, but getPaidCents widens it to long.
     */
    private int paidCents;
    
    public KyOrder(PayService payService, String id) {
        super(payService, id);
    }
    
    public final void setOwner(String owner) {
    	this.owner = owner;
    }
    
    public final String getOwner() {
    	return this.owner;
    }
    
    public final void setTotalPrice(double p) {
        this.totalPrice = p;
    }

    public final double getTotalPrice() {
        return totalPrice;
    }
    
    /**
     * A null argument gives false. With state 9, matchesStatus(statusPaid) is true and
     * matchesStatus(statusCompleted) is false.
     */
    public final boolean matchesStatus(NamedId s) {
        return (s != null) && (s.id == this.state);
    }

    public final void setTicketsJson(String json) {
    	this.ticketsJson = json;
    }
    
    public final String getTicketsJson() {
    	return ticketsJson;
    }
    
    public final void setCoach(Coach coach) { // 设置所订的车次
        this.coach = coach;
    }
    
    public final Coach getCoach() {
    	return coach;
    }
    
    public final void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public final String getOrderNo() {
        return this.orderNo;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getCount() {
        return count;
    }
    
    public final void setPayAmount(double amount) {
    	this.payAmount = amount;
    }
    
    public final double getPayAmount() {
    	return payAmount;
    }
    
    public final void setName(String userName) {
        this.name = userName;
    }
    public final String getName() {
    	return name;
    }

    public final void setIdNumber(String ident) {
        this.idNumber = ident;
    }

    public final String getIdNumber() {
        return idNumber;
    }
    
    public final void setTakerMobile(String mobile) {
    	this.takerMobile = mobile;
    }
    
    public final String getTakerMobile() {
    	return this.takerMobile;
    }
    
    public final void setDeadline(Date d) {
    	this.deadline = d;
    }
    
    public final Date getDeadline() {
        return this.deadline;
    }
    
    public final void setPaidCents(int cents) {
    	this.paidCents = cents;
    }
    
    public final long getPaidCents() {
    	return paidCents;
    }
    
    public final void setState(int s) {
        this.state = s;
    }

    public final int getState() {
        return state;
    }

    /**
     * Sets the timestamp before saveIfSuppressed and save, so the saved order carries the new
     * time.
     */
    public final void touch() {
        this.timestamp = new Date();
        
        this.saveIfSuppressed();
        this.save();
    }
    
    public final Date getTimestamp() {
        return timestamp;
    }
    
    /**
     * True only when the order is awaiting payment and some cents are recorded. For example, state
     * 6 with paidCents 500 gives true, state 6 with 0 gives false, and state 9 with 500 gives
     * false.
     */
    public final boolean isPartPaid() {
        return statusAwaitingPayment.id == this.state && this.paidCents > 0;
    }

	/**
	 * Does nothing when the order or its coach is null. Otherwise the coach is touched and flushed
	 * first, then the order.
	 */
	public static void flushOrderAndCoach(KyOrder order) {
		if (order != null && order.coach != null) {
			Coach coach = order.coach;
			if (coach != null) {
				coach.touch();
				coach.flush();
			}
			order.touch();
			order.flush();
		}
	}
	
	/**
	 * A linear search over allStatusCodes. For example, state 13 gives "已改签", while an undefined
	 * id such as 11 or 0 falls through to "确认中".
	 */
	public final String getStatusText() {
    	int s = this.state;
		NamedId ns = null;
		if(allStatusCodes != null) {
			for(NamedId n : allStatusCodes) {
				if(n != null && (n.id == s) ) {
					ns = n;
					break;
				}
			}
		}
		
		return ns == null ? "确认中" : ns.name;
	}
	
	/**
	 * The cast throws ClassCastException if the provider is not a PayService. The order's key id
	 * and the pay type are passed to payOrder unchanged.
	 */
	public final ResultMessage pay(final int payType) {
        final PayService payService = (PayService) this.getProvider();
        return payService.payOrder(this.getKey().getId(), payType);
    }
	
	/**
	 * True for id 3 or 9 only; other paid-like states such as 22 (paid after timeout) give false.
	 */
	public final boolean isCompleted() {
		return this.state == statusCompleted.id || this.state == statusPaid.id;
    }

    public final boolean isCompleting() {
        return this.state == statusCompleting.id;
    }
    
    /**
     * Static and independent of any order. It returns true for the eight ids 1, 2, 3, 6, 9, 10, 16
     * and 17; closed, cancelled, refunded, expired and every undefined id give false.
     */
    public static boolean isValid(int s) {
		return s == statusPaid.id ||
				s == statusPayConfirming.id || s == statusNew.id ||
				s == statusCompleting.id || s == statusBooked.id ||
				s == statusCompleted.id || s == statusAwaitingPayment.id ||
				s == statusCompleteFailed.id;
	}
 
}
