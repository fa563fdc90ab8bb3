/*
 * Persistent user record with plain field accessors, backed by a UsualPassengerService that also
 * serves the user's saved passengers. Construction and setDate both go through refreshTimestamps,
 * which stamps updateTime and saves. saveUsualPassenger updates the passenger whose trimmed
 * identifier matches, or else creates one, using the filtered list from getUsualPassengers. The
 * chief account, recognised by its key, never reports a password and is skipped by initUser.
 */
package com.norsato.zhongyun.user;

import com.norsato.tern.EntityKey;
import com.norsato.tern.NamedId;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.BuyApplication;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.user.passenger.UsualPassengerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 用户信息
 */
public class User extends AbstractPersistent {

    /**
     * Label and id pairs for a visibility mode: id 1 means shown and id 0 means hidden.
     */
    public static NamedId SHOW_MODE = new NamedId("显示", 1);
    public static NamedId HIDE_MODE = new NamedId("隐藏", 0);
    
    /**
     * Evaluated once, when the class is initialised.
     */
    public static final String DECODED_VALUE = CacheUtils.decode("503df1005");

    private String name;

    private String account;

    private String cardNo;

    private String nickname;

    private int userType;

    private Date date;

    private String info;

    private String password;
    
    private String secondaryAccount;

    /**
     * Only the value 1 counts as verified in isVerified; any other number, including 0, does not.
     */
    private int verifyState;

    private Date expireDate;

    private String mobile;

    /**
     * Stamped with the current time by refreshTimestamps.
     */
    private Date updateTime;

    private int state;

    private long lastLoginTime;

    public User(UsualPassengerService passengerService, String key) {
        super(passengerService, (byte) 0);
        // The key string is parsed and retyped to User, then refreshTimestamps stamps the new
        // record and calls save at once.
        this.key = EntityKey.parse(key).withTypeOf(User.class);
        refreshTimestamps();
    }

    public final String getMobile() {
        return mobile;
    }

    public final void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public final String getNickname() {
        return nickname;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getInfo() {
        return info;
    }

    public final void setInfo(String info) {
        this.info = info;
    }

    /**
     * Unlike the other setters, setDate also refreshes the timestamp and saves straight away.
     */
    public final void setDate(Date date) {
        this.date = date;
        refreshTimestamps();
    }

    public final Date getDate() {
        return date;
    }

    public final void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public final String getCardNo() {
        return cardNo;
    }

    public final void setAccount(String account) {
        // An empty account is logged but still stored.
        if(CacheUtils.isEmpty(account)){
            BuyApplication.logger.info("====>account为null==>"+account);
        }
        this.account = account;
    }

    public final String getAccount() {
        return account;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getSecondaryAccount() {
        return secondaryAccount;
    }

    public final void setSecondaryAccount(String secondaryAccount) {
        this.secondaryAccount = secondaryAccount;
    }

    public final Date getExpireDate() {
        return expireDate;
    }

    public final void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public final void setVerifyState(int state) {
        this.verifyState = state;
    }

    public final int getVerifyState() {
        return verifyState;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final int getUserType() {
        return userType;
    }

    public final void setUserType(int userType) {
        this.userType = userType;
    }

    public final long getLastLoginTime() {
        return lastLoginTime;
    }

    public final void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * identifier must not be null, and neither may any stored passenger's, because both are
     * trimmed. Matching ignores surrounding spaces, so " 110101 " updates the stored "110101". A
     * match keeps its stored identifier, takes the new name and phone, and is stamped and flushed.
     * With no match the provider creates a passenger, and a null from it is returned as is.
     */
    public final UsualPassenger saveUsualPassenger(String name,
                                             String identifier, String phone) {
        UsualPassenger passenger;

        List passengers = getUsualPassengers();
        if (passengers != null && !passengers.isEmpty()) {
            Iterator iterator = passengers.iterator();
            while (iterator.hasNext()) {
                passenger = (UsualPassenger) iterator.next();
                if (identifier.trim().equals(passenger.getIdentifier().trim())) {
                    passenger.setName(name);
                    passenger.setPhone(phone);
                    passenger.refreshTimestamps();
                    passenger.flush();
                    return passenger;
                }
            }
        }

        // Reached when no identifier matched or when getUsualPassengers returned null.
        passenger = ((UsualPassengerService) getProvider()).createPassenger(name, identifier, phone);
        if (passenger != null) {
            passenger.refreshTimestamps();
            passenger.flush();
        } else {
            passenger = null;
        }
        return passenger;
    }

    /**
     * Returns a new list with null entries dropped, or null rather than an empty list when the
     * provider gives null or nothing; a list holding only nulls comes back empty.
     */
    public final List getUsualPassengers() {
        List passengers = ((UsualPassengerService) getProvider()).listPassengers();
        if (passengers != null && !passengers.isEmpty()) {
            List list = new ArrayList();
            Iterator iterator = passengers.iterator();
            while (iterator.hasNext()) {
                UsualPassenger passenger = (UsualPassenger) iterator.next();
                if (passenger != null) {
                    list.add(passenger);
                }
            }
            return list;
        }
        return null;
    }

    public final boolean hasPassword() {
        // The chief account never reports a password, whatever is stored.
        return !isChief() && !CacheUtils.isEmpty(password);
    }

    public final boolean isChief() {
        // The chief account is recognised only by its key's bare id "android_chief".
        return "android_chief".equals(getKey().getBareId());
    }

    /**
     * Called from the constructor and setDate, so each of those ends with saveIfSuppressed and
     * save.
     */
    public final void refreshTimestamps() {
        updateTime = new Date();
        saveIfSuppressed();
        save();
    }

    public final boolean isVerified() {
        return 1 == verifyState;
    }

    /**
     * Returns true only for a non-null, non-chief user when no KyOrder entity store exists yet and
     * checkUser completes. An exception from the check is swallowed and gives false. With a
     * KyOrder store present, checkUser is skipped and false is returned.
     */
    public static boolean initUser(User user, AppCore container,
                                   SystemManager systemFacade) {
        boolean success = false;
        if (user != null) {
            try {
                if (!user.isChief() && container.getEntityStore(KyOrder.class) == null) {
                    systemFacade.checkUser(user);
                    success = true;
                }
            } catch (Exception ex) {
                success = false;
            }
        }
        return success;
    }

    @Override
    public String toString() {
        // Includes only the account, so no other field appears in the string.
        return "account=="+account;
    }
}
