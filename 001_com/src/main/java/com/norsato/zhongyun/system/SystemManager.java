/*
 * Declares the system-level operations the app calls. They cover user login, account and token
 * checks; stored keys returned as KeyData; images returned as Bitmap; Awoker and recommended-app
 * lists; sync times and pending counts; registration and password flows; stations, cities and
 * history; and ring, notice and advance-hour settings. Only signatures appear here, so behaviour
 * depends on the implementing class.
 */
package com.norsato.zhongyun.system;

import android.graphics.Bitmap;

import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.user.User;

import java.util.List;

public interface SystemManager {

	public void setStartIndex(int startIndex);

	public void setEndIndex(int endIndex);

	public void clearCache();

	public void clearUser();

	public boolean checkUser(User user);

	public void bindUser(User user);

	public int getAppVersion();

	public boolean isLoggedIn();

	public void saveKey(String key);

	public void removeKey(String key);

	public boolean hasKey(String key);

	public void deleteKey(String key);

	/**
	 * KeyData pairs the given key with a byte array.
	 */
	public KeyData getKeyData(String key);

	public boolean checkCredential(String account, String password);

	public boolean checkToken(String account, String token);

	public Bitmap loadImage(String key, String url);

	public String getAccount();

	public User getUser();

	public String getCachedValue(String key);

	public String getToken();

	public List listPending();

	public List listAwokers();

	public List listRecommended();

	public List listByState(boolean onlyOn);

	/**
	 * Builds an Awoker from a booking. Awoker.setStateFlag maps such a boolean to state 1 or 0.
	 */
	public Awoker createAwoker(KyOrder booking, boolean state);

	public boolean checkImage(String key, String url);

	public boolean isSyncing();

	public long getLastSync();

	public int getPendingCount();

	public void setLastSync(long lastSync);

	public void resetSync();

	public boolean checkCode(String code, String account);

	public boolean addRecord(String account, String name, String json);

	public boolean updateRecord(String account, String name, String json);

	public boolean findPassword(String email, String code, String key);

	public void saveUser(User user);

	public String requestVerifyCode(String phone);

	public boolean registerByPhone(String phone, String code);

	public boolean registerByEmail(String email, String password, String nickname);

	public boolean resetPassword(String oldPassword, String newPassword);

	/**
	 * Overloads the two-argument resetPassword with a phone number and a code.
	 */
	public boolean resetPassword(String phone, String newPassword, String code);

	public boolean sendResetCode(String phone);

	public boolean changePassword(String oldPassword, String newPassword);

	public List getStations();

	public List getCities();

	public List getHotList();

	public List getHistory(boolean start);

	public void addRecentStart(String stationKey);

	public void addRecentDest(String name);

	public Bitmap fetchImage(String key, String url);

	public Bitmap fetchStationImage(String code, String url);

	public String fetchUpdateUrl();

	public String getStationId();

	public void setStationId(String stationId);

	public int getRingIndex();

	public void setRingIndex(int index);

	public int getRingId();

	public boolean isNoticeEnabled();

	public int getAdvanceHours();

	public void setAdvanceHours(int hours);

	public long getLastUpdateTime();

	public void setLastUpdateTime(long time);

	public void syncData();

	public void updateCache();

	public void warmUp();

}
