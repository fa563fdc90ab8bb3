/*
 * Persistent wake-up record holding a type, title, time, note, an on/off state, a flag and a
 * timestamp, saved through AbstractPersistent. State and flag are ints, and only the value 1
 * counts as on or set. The code comes from the hex part of the key's bare id.
 */
package com.norsato.zhongyun.system;

import com.norsato.tern.NamedId;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.system.persist.PersistentStore;

import java.util.Date;
import java.util.Random;

/**
 *
 * 唤醒记录
 *
 */
public class Awoker extends AbstractPersistent {

    public static final NamedId TYPE_RIDE = new NamedId("坐车", 0);
    public static final NamedId TYPE_REVIEW = new NamedId("点评", 1);
    /**
     * Holds both types in the order of their numbers, 0 and 1.
     */
    public static final NamedId[] TYPES = new NamedId[] { TYPE_RIDE, TYPE_REVIEW };

	private int type;

	private String title;
	
	private Date time;
	
	private String note;

	/**
	 * Only 1 counts as on for isStateOn; setStateFlag writes 1 or 0.
	 */
	private int state;

	private Date timestamp;

	/**
	 * isFlag is true only when this is 1, which markFlag sets.
	 */
	private int flag;

	/**
	 * Type, state and flag start at 0, and the timestamp starts null.
	 */
	public Awoker(PersistentStore manager, String id, String title, Date time, String note) {
		super(manager, id);
		this.time = time;
		this.note = note;
		this.title = title;
	}

	public final String getTitle() {
		return title;
	}

	public final Date getTime() {
		return time;
	}

	public final String getNote() {
		return note;
	}

	public final boolean isStateOn() {
		return state==1;
	}

	public final int getState() {
		return state;
	}

	public final void setType(int type) {
		this.type = type;
	}
	
	public final int getType() {
		return type;
	}

	public final void setStateFlag(boolean stateOn) {
        state = stateOn ? 1 : 0;
	}
	
	public final void setState(int state) {
		this.state = state;
	}

	public final boolean isFlag() {
		return flag==1;
	}

	public final int getFlag() {
		return flag;
	}

	public final void markFlag() {
		flag = 1;
	}

	public final void setFlag(int flag) {
		this.flag = flag;
	}

	/** 生产唤醒码 */
	public final int generateCode() {
		// The code is the hex number after the first dash in the key's bare id; for example, "x-1f"
		// gives 31. Any failure, such as no dash, bad hex or int overflow, gives a random code
		// from 10000000 to 19999999.
		int code = 0;
		try {
			String[] parts = getKey().getBareId().split("-");
			code = Integer.valueOf(parts[1], 16);
		} catch (Exception ex) {
			code = new Random().nextInt(10000000) + 10000000;
		}
		return code;
	}

	public final void refreshTimestamp() {
		// Stamps the current time, then calls saveIfSuppressed before save.
		timestamp = new Date();
		saveIfSuppressed();
		save();
	}

	public final Date getTimestamp() {
		return timestamp;
	}
	
	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

}
