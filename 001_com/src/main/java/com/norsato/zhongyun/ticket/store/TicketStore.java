package com.norsato.zhongyun.ticket.store;

import com.norsato.tern.ext.ManagerProvider;

/**
 * 车票Store
 */
public interface TicketStore extends ManagerProvider {
}
