/*
 * Declares a store of Addressable entities keyed by EntityKey, with load by key, find by full id
 * text, paged queries, attach, detach and key creation. The log-level flags are read once when the
 * interface is initialized, so later level changes are not seen.
 */
package com.norsato.tern;

import logging.core.LifeLog;
import logging.core.LogFactory;

public interface Store {
    public static final LifeLog LOG = LogFactory.getLog(Store.class);
    public static final boolean DEBUG_ENABLED = Store.LOG.isDebugEnabled();
    public static final boolean TRACE_ENABLED = Store.LOG.isTraceEnabled();
    public static final boolean INFO_ENABLED = Store.LOG.isInfoEnabled();
    public static final boolean WARN_ENABLED = Store.LOG.isWarnEnabled();

    Addressable load(EntityKey entityKey);

    Addressable find(String fullId);

    PageIterator query(String where);

    void attach(Addressable subject);

    void detach(Addressable subject);

    PageIterator queryAll();

    void clear();

    EntityKey createKey();

    String getName();
}
