/*
 * Base for persistent objects that track their save state as bit flags in an int and hand storage
 * to the Persister that their BusinessDi returns for the concrete class. Objects start as NEW,
 * with TRANSIENT added when they are built as non-persistent, and while TRANSIENT is set, update
 * requests are not forwarded. The persister drives the lifecycle through the listener callbacks.
 * onBeforePersistence assigns a missing ID, onAfterPersistence clears every flag, and
 * onAfterReflect clears TRANSIENT. Static helpers convert lists of persistent objects to and from
 * ID strings joined by a separator.
 */
package com.norsato.tern.ext;

import com.norsato.ListOnArrayId;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractPersistent<E extends BusinessDi> implements Persistent,PersistentListener {

    /** 空的 */
    public static final int PERSISTENCE_CLEAR = 0;

    /** 新生的还没正式启用 */
    public static final int PERSISTENCE_NEW = 0x10000000;

    /** 不作为正式对象使用 */
    public static final int PERSISTENCE_TRANSIENT = 0x20000000;

    /**
     * Each flag uses its own bit, so several can be set at once in m_PersistenceMark and each can
     * be tested with a mask.
     */
    public static final int PERSISTENCE_REINDEX = 0x00010000;

    // ~ 字段区 =======================================================================================================

    private final E m_PersistenceDi;

    /**
     * volatile makes flag changes visible to other threads.
     */
    private volatile int m_PersistenceMark;

    /**
     * Stays null after the constructors that take no ID, until genPersistenceId or
     * onBeforePersistence assigns one.
     */
    protected UniteId m_Id;

    // ~ 构造区 =======================================================================================================

    protected AbstractPersistent(E di) {
        // Persistent by default, so the mark starts as NEW alone.
        this(di, true);
    }

    protected AbstractPersistent(E di, boolean persistent) {
        m_PersistenceDi = di;
        m_PersistenceMark = persistent ? PERSISTENCE_NEW : PERSISTENCE_NEW | PERSISTENCE_TRANSIENT;
    }

    protected AbstractPersistent(E di, String id) {
        this(di, id, true);
    }

    protected AbstractPersistent(E di, String id, boolean persistent) {
        m_PersistenceDi = di;
        // The given ID is retyped to the concrete class. If a di is present and the ID's ordinal
        // is empty, a fresh ID from the persister replaces it and a warning is logged.
        m_Id = UniteId.valueOf(id).changeType(getClass());
        if (m_PersistenceDi != null && m_Id.getOrdinal().length() == 0) {
            Misc._Logger.warn("忽略构造传入的无效ID:" + id);
            m_Id = getPersister().getNewId();
        }
        m_PersistenceMark = persistent ? PERSISTENCE_NEW : PERSISTENCE_NEW | PERSISTENCE_TRANSIENT;
    }

    // ~ 方法区 =======================================================================================================

    /**
     * 获取持久化ID
     */
    @Override
    public UniteId getPersistenceId() {
        return m_Id;
    }

    @Override
    public void flush() {
        this.getPersister().flush(this);
    }

    /**
     * 监控持久化并保存保存
     */
    protected void markPersistent() {
        // Acts only when TRANSIENT is set. Clearing the bit first lets markUpdate's check pass, so
        // the object goes to the persister immediately.
        boolean changed = (PERSISTENCE_TRANSIENT == (m_PersistenceMark & PERSISTENCE_TRANSIENT));
        if (changed) {
            m_PersistenceMark &= ~PERSISTENCE_TRANSIENT;
            markUpdate();
        }
    }

    protected boolean isPersistent() {
        // True exactly when the TRANSIENT bit is clear.
        if (PERSISTENCE_TRANSIENT != (m_PersistenceMark & PERSISTENCE_TRANSIENT)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards to the persister only when a di exists and TRANSIENT is clear, so transient objects
     * never send updates.
     */
    protected void markUpdate() {
        if (null != m_PersistenceDi) {
            if (PERSISTENCE_TRANSIENT != (m_PersistenceMark & PERSISTENCE_TRANSIENT)) {
                getPersister().update(this);
            }
        }
    }

    /**
     * Makes the same check and the same call as markUpdate.
     */
    protected void markPersistenceUpdate() {
        if (null != m_PersistenceDi) {
            if (PERSISTENCE_TRANSIENT != (m_PersistenceMark & PERSISTENCE_TRANSIENT)) {
                getPersister().update(this);
            }
        }
    }

    protected boolean isPersistenceUpdating() {
        // Needs a non-null di, because getPersister dereferences it.
        return getPersister().isUpdating(this);
    }

    /**
     * The sign selects the action. A positive value ORs its bits in, a negative value clears the
     * bits of its magnitude, and zero resets everything; e.g. -PERSISTENCE_TRANSIENT clears only
     * TRANSIENT.
     */
    protected void setPersistenceMark(int marks) {
        if (marks > 0) {
            m_PersistenceMark = m_PersistenceMark | marks;
        } else if (marks < 0) {
            m_PersistenceMark = m_PersistenceMark & ~(-marks);
        } else {
            m_PersistenceMark = PERSISTENCE_CLEAR;
        }
    }

    @SuppressWarnings({"unchecked"})
    protected <T extends Persistent> Persister<T> getPersister() {
        // The cast is unchecked, so the caller's choice of T is not verified.
        return (Persister<T>) m_PersistenceDi.getPersister(this.getClass());
    }

    protected E getPersistenceDi() {
        return m_PersistenceDi;
    }

    protected void genPersistenceId() {
        // An ID can be generated only once; a second call while an ID is set throws
        // UnsupportedOperationException.
        if (!UniteId.isEmtpy(m_Id)) {
            throw new UnsupportedOperationException("不能重复初始化ID：" + m_Id);
        }
        m_Id = getPersister().getNewId();
    }

    protected void genPersistenceId(String prefix) {
        if (!UniteId.isEmtpy(m_Id)) {
            throw new UnsupportedOperationException("不能重复初始化ID：" + m_Id);
        }
        // The prefix is passed through to the persister's ID generator.
        m_Id = getPersister().getNewId(prefix);
    }

    @Override
    public void onAfterPersistence(Persister<? extends Persistent> persister) {
        // Passing CLEAR, which is zero, resets every flag, so NEW and TRANSIENT are both dropped
        // after a save.
        this.setPersistenceMark(PERSISTENCE_CLEAR);
    }

    @Override
    public void onAfterReflect(Persister<? extends Persistent> persister) {
        // Clears only TRANSIENT and keeps other flags such as NEW.
        m_PersistenceMark = m_PersistenceMark & ~PERSISTENCE_TRANSIENT;
    }

    @Override
    public void onBeforePersistence(Persister<? extends Persistent> persister) {
        // Makes sure an ID exists before storing; the emptiness check avoids genPersistenceId's
        // exception for an ID that is already set.
        if (UniteId.isEmtpy(m_Id)) {
            this.genPersistenceId();
        }
    }

    /**
     * A ListOnArrayId supplies its ID strings directly, so no element needs getPersistenceId.
     * Other lists are joined element by element with the same separator.
     */
    public static String toIdArrayString(List<? extends Persistent> objects) {
        if (objects.size() == 0) {
            return "";
        } else if (objects instanceof ListOnArrayId) {
            String[] idArray = ((ListOnArrayId) objects).getIdArray();
            if (idArray.length == 1) {
                return idArray[0];
            }
            StringBuilder sb = new StringBuilder(16 * idArray.length);
            sb.append(idArray[0]);
            for (int i = 1; i < idArray.length; i++) {
                sb.append(Variant.ID_SEPARATOR).append(idArray[i]);
            }
            return sb.toString();
        } else if (objects.size() == 1) {
            return objects.get(0).getPersistenceId().toString();
        } else {
            StringBuilder sb = new StringBuilder(16 * objects.size());
            sb.append(objects.get(0).getPersistenceId().toString());
            for (int i = 1; i < objects.size(); i++) {
                sb.append(Variant.ID_SEPARATOR).append(objects.get(i).getPersistenceId().toString());
            }
            return sb.toString();
        }
    }

    /**
     * Unlike the Persister overload, IDs that resolve to null are logged and skipped, so the
     * result can be shorter than idArray.
     */
    public static <E extends Persistent> List<E> fromIdArray(String[] idArray, PersisterSet persisters) {
        if (idArray == null || idArray.length == 0) {
            return Collections.emptyList();
        }
        List<E> ls = new ArrayList<E>(idArray.length);
        for (String id : idArray) {
            E e = persisters.get(id);
            if (e == null) {
                Misc._Logger.warn("notfind: " + id);
            } else {
                ls.add(e);
            }
        }
        return ls;
    }

    /**
     * Keeps one entry per ID, even when persister.get returns null.
     */
    public static <E extends Persistent> List<E> fromIdArray(String[] idArray, Persister<E> persister) {
        if (idArray == null || idArray.length == 0) {
            return Collections.emptyList();
        }
        List<E> ls = new ArrayList<E>(idArray.length);
        for (String id : idArray) {
            ls.add(persister.get(id));
        }
        return ls;
    }

}
