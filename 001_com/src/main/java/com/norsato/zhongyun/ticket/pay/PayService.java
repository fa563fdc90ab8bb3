package com.norsato.zhongyun.ticket.pay;

import com.norsato.tern.ext.ManagerProvider;
import com.norsato.zhongyun.ticket.ResultMessage;

/**
 * 系统接入支付模块的接口
 */
public interface PayService extends ManagerProvider {

    /**
     * 注册数据表结构
     */
    void registerTables();

    /**
     * 支付一个订单
     *
     * @param orderId 订单ID
     */
    ResultMessage payOrder(String orderId, int payType);
}
