package com.norsato.zhongyun.ticket;

import java.util.Date;
import java.util.List;

/**
 * Lists are raw, so their element types are not fixed by this interface.
 */
public interface OrderRepository {
	
	public KyOrder saveOrder(OrderLine orderLine);
	
	public List searchTickets(TicketQuery query);
	
	public KyOrder findOrderByNo(String orderNo);
	
	public KyOrder fetchOrder(String id);
	
	public List findOrdersByIdNumber(String idNumber);
	
	public List filterOrders(List orders);
	
	public List sortOrders(List orders);
	
	public List listPendingOrders();
	
	public List listAllOrders();
	
	public boolean isExpired(Date deadline);
	
}
