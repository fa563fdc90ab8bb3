package com.norsato.zhongyun.message;

import com.norsato.tern.NamedId;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Comparator;

/**
 * 推送消息
 */
public class PushMessage extends AbstractPersistent {
    /**
     * 群聊消息
     */
    public static NamedId KIND_GROUP_CHAT = new NamedId("群聊消息", 0x01);
    /**
     * 乘车助手消息
     */
    public static NamedId KIND_RIDE_ASSISTANT = new NamedId("乘车助手消息", 0x02);
    /**
     * 求助回复
     */
    public static NamedId KIND_HELP_REPLY = new NamedId("求助回复", 0x03);
    /**
     * 系统消息
     */
    public static NamedId KIND_SYSTEM = new NamedId("系统消息", 0x04);
    /**
     * 点赞消息
     */
    public static NamedId KIND_LIKE = new NamedId("点赞消息", 0x05);
    /**
     * 反馈消息
     */
    public static NamedId KIND_FEEDBACK = new NamedId("反馈消息", 0x06);

    /**
     * 1：聊天
     */
    public static NamedId CHAT = new NamedId("chat", 0x01);
    /**
     * 2：对"求助"的回复
     */
    public static NamedId APPEAL_REPLY = new NamedId("appealrelpy", 0x02);

    /**
     * 3：回复被接受
     */
    public static NamedId REPLY_ACCEPT = new NamedId("relpyaccept", 0x03);

    /**
     * 4：评论被点赞
     */
    public static NamedId COMMENT_PRAISE = new NamedId("commentpraise", 0x04);

    /**
     * 5：线路推荐成功
     */
    public static NamedId RECOMMEND_ROUTE_SUCCESS = new NamedId("recommentroutesuccess", 0x05);

    /**
     * 6：成为车主
     */
    public static NamedId BECOME_CONDUCTOR = new NamedId("becomeconductor", 0x06);

    /**
     * 7：反馈已回复
     */
    public static NamedId FEEDBACK_REPLY = new NamedId("feedbackrelpy", 0x07);

    /**
     * 8：群聊通知
     */
    public static NamedId GROUP_MESSAGE = new NamedId("groupmessage", 0x08);

    /**
     * 9：咨询回复
     */
    public static NamedId CONSULT_REPLY = new NamedId("consultrelpy", 0x09);

    /**
     * 10：订单状态
     */
    public static NamedId ORDER_STATUS = new NamedId("orderstatus", 0x0A);

    /**
     * 11：奖励
     */
    public static NamedId REWARD = new NamedId("reward", 0x0B);

    /**
     * 12：领券
     */
    public static NamedId GET_TICKET = new NamedId("get_ticket", 0x0C);

    /**
     * 13：承运人回复
     */
    public static NamedId CARRIER_REPLY = new NamedId("carrierrelpy", 0x0D);

    /**
     * 14：订单令牌
     */
    public static NamedId ORDER_TOKEN = new NamedId("ordertoken", 0x0E);

    /**
     * 所有的NamedId
     */
    public static final NamedId[] ALL_CODES = {CHAT, APPEAL_REPLY, REPLY_ACCEPT, COMMENT_PRAISE,
            RECOMMEND_ROUTE_SUCCESS, BECOME_CONDUCTOR, FEEDBACK_REPLY, GROUP_MESSAGE, CONSULT_REPLY, ORDER_STATUS,
            GET_TICKET, REWARD, CARRIER_REPLY, ORDER_TOKEN};

    /**
     * 根据key排序的比较器
     */
    public static final Comparator ORDER_BY_KEY = new PushMessageComparator();

    /**
     * 消息ID:MAX
     */
    public static long MAX_KEY = 0xFFFFFFFFFFFFL;

    /**
     * 消息ID:MIN
     */
    public static long MIN_KEY = 0xFFFF000000000000L;

    /**
     * 字符'P'
     */
    public static int HEADER_P = 0x50;
    /**
     * 字符'B'
     */
    public static int HEADER_B = 0x42;
    /**
     * 字符'G'
     */
    public static int HEADER_G = 0x47;

    /**
     * 字节掩码
     */
    public static int BYTE_MASK = 0xFF;

    /**
     * 1 << 12 = 4096.
     */
    public static int BLOCK_SIZE = 0x01 << (12);

    /**
     * Passes a null manager to the base; fields keep their defaults, so messageId is 0 and typeName and
     * remark are null.
     */
    protected PushMessage() {
        super(null);
    }

    /**
     * 备注信息
     */
    private String remark;

    /**
     * 消息类型
     */
    private String typeName;

    /**
     * 消息ID
     */
    private long messageId;

    public final String getRemark() {
        return this.remark;
    }

    /**
     * Matches by the NamedId's name, not its number, so KIND_GROUP_CHAT and CHAT, both 0x01, stay distinct.
     * A null nid never matches, and a null typeName never matches either, since equals(null) is
     * false.
     */
    public final boolean matchesType(NamedId nid) {
        if (nid == null)
            return false;
        return nid.name.equals(this.typeName);
    }

    /**
     * messageId is the value ORDER_BY_KEY sorts on.
     */
    public final long getMessageId() {
        return this.messageId;
    }

}
