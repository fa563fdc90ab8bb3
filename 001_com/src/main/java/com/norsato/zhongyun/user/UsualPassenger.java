/*
 * Persistent frequent-contact record holding name, identifier, phone, owner and a timestamp, keyed
 * by the string given to its constructor. Setters only assign. refreshTimestamps stamps the
 * current time, then calls saveIfSuppressed and save, and User.saveUsualPassenger follows it with
 * flush.
 */
package com.norsato.zhongyun.user;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.user.passenger.UsualPassengerService;

import java.util.Date;

/**
 * 常用联系人
 */
public class UsualPassenger extends AbstractPersistent {

    private String phone;

    private String owner;

    private String name;

    private String identifier;

    private Date timestamp;

    public UsualPassenger(UsualPassengerService passengerService, String key) {
        super(passengerService, key);
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * User.saveUsualPassenger trims this value, so it must not be null for any stored passenger.
     */
    public final String getIdentifier() {
        return identifier;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setOwner(String owner) {
        this.owner = owner;
    }

    public final String getOwner() {
        return owner;
    }

    public final void refreshTimestamps() {
        this.timestamp = new Date();
        saveIfSuppressed();
        save();
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }
}
