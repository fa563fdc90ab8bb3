/*
 * Base class for persistent entities that hand themselves to a Store looked up from the provider
 * by their runtime class: save attaches the entity to that store and flush detaches it. The
 * PhaseListener callbacks manage a volatile state word. Its PF_SUPPRESS_PERSIST bit blocks save
 * until onFlush or saveIfSuppressed clears it, and onClose zeroes the whole word. The key is
 * either parsed from a string at construction or, while still empty, taken from the store's
 * createKey during onOpen.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Addressable;
import com.norsato.tern.EntityKey;
import com.norsato.tern.PhaseListener;
import com.norsato.tern.Store;
import com.norsato.tern.cache.CacheUtils;

/**
 * 抽象实体类
 */
public abstract class AbstractPersistent implements Addressable, PhaseListener {

/* ---------------------------------------------------------------- */
    protected AbstractPersistent(final ManagerProvider provider) {
        // Leaves key null, so onOpen fills it from the manager later.
        this(provider, (byte) 0);
    }

    /**
     * The byte parameter only tells this constructor apart from the string one; its value is never
     * read.
     */
    protected AbstractPersistent(final ManagerProvider provider, final byte dmy) {
        this.provider = provider;
        this.state = 0x10000000;
    }

    protected AbstractPersistent(final ManagerProvider provider, final String keyStr) {
        this(provider, keyStr, (byte) 0);
    }

    /**
     * The key is retyped to the runtime class. With a provider, a key with an empty bare id is
     * logged and replaced by a new key from the manager. Without a provider, the parsed key is
     * kept as it is.
     */
    private AbstractPersistent(final ManagerProvider provider, final String keyStr, final byte dmy) {

        this.provider = provider;
        this.key = EntityKey.parse(keyStr).withTypeOf(getClass());
        // The provider is tested first because getManager dereferences it.
        if (this.provider != null && this.key.getBareId().length() == 0) {
            CacheUtils.logger.warn("\u5ffd\u7565\u6784\u9020\u4f20\u5165\u7684\u65e0\u6548ID:" + keyStr);
            this.key = getManager().createKey();
        }

        this.state = 0x10000000;
    }

    @Override
    public final EntityKey getKey() {
        return this.key;
    }

/* ---------------------------------------------------------------- */
    public final void flush() {
        getManager().detach(this);
    }

    protected final void saveIfSuppressed() {
        // Clears the bit before calling save, because save ignores the call while the bit is still
        // set.
        if (PF_SUPPRESS_PERSIST == (this.state & PF_SUPPRESS_PERSIST)) {
            this.state &= ~PF_SUPPRESS_PERSIST;
            save();
        }
    }

    /**
     * Saves a changed entity, also one whose saving was suppressed.
     */
    public final void markChanged() {
        // With the bit clear, saveIfSuppressed does nothing and only the save below attaches.
        saveIfSuppressed();
        save();
    }

    protected final void save() {
        // Needs both a provider and a clear suppress bit; otherwise the call does nothing.
        if (this.provider != null && PF_SUPPRESS_PERSIST != (this.state & PF_SUPPRESS_PERSIST)) {
            getManager().attach(this);
        }
    }

    private Store getManager() {
        // Throws NullPointerException when the entity was built without a provider. save checks
        // for that, so flush and onOpen need a provider.
        return this.provider.getManager(getClass());
    }

    protected final ManagerProvider getProvider() {
        return this.provider;
    }

/* ---------------------------------------------------------------- */
    @Override
    public final void onClose() {
        // Clears every bit, both the construction marker and the suppress bit.
        this.state = 0;
    }

    @Override
    public final void onFlush() {
        // Clears only the suppress bit, so later saves reach the store again.
        this.state &= ~PF_SUPPRESS_PERSIST;
    }

/* ---------------------------------------------------------------- */
    @Override
    public final void onOpen() {
        // Assigns a key only when none is set yet, as after the provider-only constructor; an
        // existing key is kept.
        if (EntityKey.isEmpty(this.key)) {
            if (!EntityKey.isEmpty(this.key)) {
                throw new UnsupportedOperationException("\u4e0d\u80fd\u91cd\u590d\u521d\u59cb\u5316ID\uff1a" + this.key);
            }
            this.key = getManager().createKey();

        }
    }

/* ---------------------------------------------------------------- */
    protected EntityKey key;
    private final ManagerProvider provider;
    /**
     * Bit flags: every constructor sets 0x10000000, and PF_SUPPRESS_PERSIST blocks save while it
     * is set.
     */
    private volatile int state;
    private static final int PF_SUPPRESS_PERSIST = 0x20000000;

}
