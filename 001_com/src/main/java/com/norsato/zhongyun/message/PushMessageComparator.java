package com.norsato.zhongyun.message;

import java.util.Comparator;

final class PushMessageComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        final PushMessage pm1 = (PushMessage) obj1;
        final PushMessage pm2 = (PushMessage) obj2;
        // Sorts ascending by messageId; if either argument is null the result is -1, even when both are
        // null.
        return ((pm1 == null || pm2 == null) ? (-1) : ((pm1.getMessageId() >= pm2.getMessageId()) ?
                (pm1.getMessageId() > pm2.getMessageId() ? 1 : 0) : (-1)));
    }

}
