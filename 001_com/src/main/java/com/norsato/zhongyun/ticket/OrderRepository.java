/*
 * Declares order storage and lookup operations. The list methods use raw List, so element types
 * are left to the implementations.
 */
package com.norsato.zhongyun.ticket;

import java.util.Date;
import java.util.List;

public interface OrderRepository {
	
	public KyOrder saveOrder(OrderLine orderLine);
	
	public List searchCoaches(TicketQuery query);
	
	public KyOrder findOrderByNo(String orderNo);
	
	public KyOrder fetchOrder(String id);
	
	public List findOrdersByIdNumber(String idNumber);
	
	public List filterValidOrders(List orders);
	
	public List filterInvalidOrders(List orders);
	
	public List listStoredOrders();
	
	public List listUpcomingOrders();
	
	/**
	 * Takes only a deadline Date; the comparison time and the null handling are left to
	 * implementations.
	 */
	public boolean isExpired(Date deadline);
	
}
