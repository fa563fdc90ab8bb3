package com.norsato.zhongyun.message;

import java.util.Comparator;

final class PushMessageComparator implements Comparator {
    @Override
    public final int compare(Object obj1, Object obj2) {
        final PushMessage pm1 = (PushMessage) obj1;
        final PushMessage pm2 = (PushMessage) obj2;
        // Sorts ascending by key2; if either argument is null the result is -1, even when both are
        // null.
        return ((pm1 == null || pm2 == null) ? (-1) : ((pm1.getKey2() >= pm2.getKey2()) ?
                (pm1.getKey2() > pm2.getKey2() ? 1 : 0) : (-1)));
    }

}
