/*
 * Implements SystemManager on AppCore. currentUser holds the login state, kept across starts in
 * the login_user, login_session and login_sign system-config entries. Reference lists are read
 * locally first and fetched through the RemoteClient only while the local copy is empty. Reminders
 * go through the table of AwokerStore. Remote methods return the call's success or null on failure
 * rather than throwing, and syncData raises the syncing flag that isSyncing reports.
 */
package com.norsato.zhongyun.system.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.graphics.Bitmap;

import com.norsato.TimedValue;
import com.norsato.mobile.persistence.CursorList;
import com.norsato.mobile.remote.Param;
import com.norsato.mobile.remote.RemoteClient;
import com.norsato.mobile.remote.Response;
import com.norsato.model.City;
import com.norsato.tern.DataType;
import com.norsato.tern.EntityKey;
import com.norsato.tern.FieldDef;
import com.norsato.tern.PageIterator;
import com.norsato.tern.RecordType;
import com.norsato.tern.SchemaSource;
import com.norsato.tern.Store;
import com.norsato.tern.TypedValue;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.ext.JsonNode;
import com.norsato.tern.ext.PagedIterator;
import com.norsato.ui.app.AppUtil;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.message.MessageStore;
import com.norsato.zhongyun.system.Awoker;
import com.norsato.zhongyun.system.KeyData;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.system.persist.PersistentStore;
import com.norsato.zhongyun.ticket.Coach;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.KyStation;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.user.PassengerMarker;
import com.norsato.zhongyun.user.TimedEntry;
import com.norsato.zhongyun.user.User;
import com.norsato.zhongyun.user.store.UserRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 系统服务: 当前用户与登录, 车站/城市/热门目的地, 搜索历史, 图片, 提醒设置与数据同步.
 * Lists from the backend are kept locally: stations in their store, cities (JSON text), hot
 * destinations and the search history in sys_config; settings in the "share_value" preferences.
 */
public final class AppDataService implements SystemManager {
	/**
	 * The session that clearUser hands to setRemoteCredentials, with a null sign key, after the
	 * account is cleared.
	 */
	static final String CHIEF_SESSION = "$android_chief@vendor.example";
	/**
	 * The largest number of entries addHistory keeps in each history list.
	 */
	static final int HISTORY_SIZE = 5;

	final AppCore core;
	final AwokerStore store;
	/**
	 * Assigned only inside synchronized methods; null until the first getUser, checkUser, login,
	 * bindUser or clearUser.
	 */
	User currentUser;
	/**
	 * volatile, so a thread calling isSyncing sees what syncData writes without taking a lock.
	 */
	volatile boolean syncing;

	public AppDataService(AppCore core) {
		this.core = core;
		this.store = new AwokerStore();
	}

	/** Owns the Awoker store that AwokeService reads. */
	final class AwokerStore implements PersistentStore {
		/**
		 * The outer constructor assigns core before it creates AwokerStore; reversing those two
		 * lines would make this initialiser read a null core.
		 */
		final Store table = core.createEntityStore(Awoker.class, new AwokerMapper());

		@Override
		public final Store getManager(Class type) {
			return core.getEntityStore(type);
		}
	}

	final class AwokerMapper implements ValueAccessor {
		@Override
		public final Object read(SchemaSource ss) {
			// The stored id is qualified with the Awoker class to form the key, and each Awoker
			// gets the outer store, as in createAwoker.
			Awoker awoker = new Awoker(store, EntityKey.qualify(ss.lookup("id").getString(), Awoker.class),
					ss.lookup("title").getString(), ss.lookup("time").getDate(), ss.lookup("note").getString());
			awoker.setType(ss.lookup("type").getInt());
			awoker.setState(ss.lookup("state").getInt());
			awoker.setFlag(ss.lookup("flag").getInt());
			awoker.setTimestamp(ss.lookup("timestamp").getDate());
			return awoker;
		}

		@Override
		public final void write(Object obj, SchemaSource ss) {
			Awoker awoker = (Awoker) obj;
			// Column names must match those read() looks up and getType() declares; renaming a
			// column means changing all three places.
			ss.register("id", TypedValue.ofString(awoker.getKey().getId()));
			ss.register("type", TypedValue.ofInt(awoker.getType()));
			ss.register("title", TypedValue.ofString(awoker.getTitle()));
			ss.register("time", TypedValue.ofDate(awoker.getTime()));
			ss.register("note", TypedValue.ofString(awoker.getNote()));
			ss.register("state", TypedValue.ofInt(awoker.getState()));
			ss.register("flag", TypedValue.ofInt(awoker.getFlag()));
			ss.register("timestamp", TypedValue.ofDate(awoker.getTimestamp()));
		}

		@Override
		public final RecordType getType() {
			// The table layout: a string id plus seven typed columns, in the order write registers
			// them.
			return RecordType.of(Awoker.class, FieldDef.STRING_ID_FIELD,
					FieldDef.of(DataType.INT32, "type"),
					FieldDef.of(DataType.STRING, "title"),
					FieldDef.of(DataType.DATE, "time"),
					FieldDef.of(DataType.STRING, "note"),
					FieldDef.of(DataType.INT32, "state"),
					FieldDef.of(DataType.INT32, "flag"),
					FieldDef.of(DataType.DATE, "timestamp"));
		}
	}

	/** Reads one city of the JSON list that listCities returns. */
	static final class CityReader implements ValueAccessor {
		@Override
		public final Object read(SchemaSource ss) {
			City city = new City();
			city.setId(ss.lookup("id").getInt());
			city.setName(ss.lookup("name").getString());
			city.setPinyin(ss.lookup("pinyin").getString());
			city.setProvince(ss.lookup("province").getString());
			// favorite is stored as an int and only 1 means true; every city read here is marked
			// visible.
			city.setFavorite(ss.lookup("favorite").getInt() == 1);
			city.setVisible(true);
			return city;
		}

		@Override
		public final void write(Object obj, SchemaSource ss) {
		}

		@Override
		public final RecordType getType() {
			return null;
		}
	}

	private RemoteClient remote() {
		return core.getRemoteClient();
	}

	private SharedPreferences prefs() {
		// getSharedPreferences returns the same cached object for one name, so fetching it on each
		// call costs little.
		return core.getApplication().getSharedPreferences("share_value", Context.MODE_PRIVATE);
	}

	private String loadConfig(String key) {
		TimedValue value = core.loadSystemConfig(key);
		// A missing entry and an entry with null text both come back as null; callers treat null
		// and "" alike through isEmpty.
		return value == null ? null : value.value;
	}

	/* ---------------------------- 用户 ---------------------------- */

	/** The logged-in user (restored from the remembered account), else the anonymous user. */
	@Override
	public final synchronized User getUser() {
		// Tries the remembered account first and falls back to the chief user; the value then
		// stays until checkUser, a login, bindUser or clearUser replaces it.
		if (currentUser == null) {
			String account = loadConfig("login_user");
			if (!CacheUtils.isEmpty(account)) {
				// A remembered id that the user store cannot find falls through to the chief user.
				currentUser = (User) core.getEntityStore(User.class).find(account);
			}
			if (currentUser == null) {
				currentUser = ((UserRepository) core.getComponent(PassengerMarker.class)).getOrCreateChiefUser();
			}
		}
		return currentUser;
	}

	@Override
	public final boolean isLoggedIn() {
		// Logged in means the current user is not the chief user; the call may trigger the restore
		// in getUser.
		return !getUser().isChief();
	}

	/** Restores the remembered session of user: credentials, then its database. */
	@Override
	public final synchronized boolean checkUser(User user) {
		// Only the user whose id equals the remembered login_user can be restored; the chief user,
		// null or any other user gets false and nothing changes.
		if (user == null || user.isChief() || !user.getKey().getId().equals(loadConfig("login_user"))) {
			return false;
		}
		// Credentials come before the user database, in the same order as in login.
		core.setRemoteCredentials(loadConfig("login_session"), loadConfig("login_sign"));
		core.openUserDatabase(user);
		currentUser = user;
		return true;
	}

	@Override
	public final boolean checkCredential(String account, String password) {
		Response response = remote().call("login", Param.of("account", account),
				Param.of("password", password));
		// && short-circuits, so login runs only for a successful response.
		return response.isSuccess() && login((List) response.getResult(), password);
	}

	/** result is [session key, sign key, User] as login and the registrations answer. */
	private synchronized boolean login(List result, String password) {
		// A result of fewer than three items fails without touching the credentials or
		// currentUser.
		if (result == null || result.size() < 3) {
			return false;
		}
		String session = (String) result.get(0);
		String sign = (String) result.get(1);
		User user = (User) result.get(2);
		// Order: remote credentials, user database, stored session and sign, then currentUser;
		// saveUser last records login_user for the next start.
		core.setRemoteCredentials(session, sign);
		core.openUserDatabase(user);
		core.saveSystemConfig("login_session", session);
		core.saveSystemConfig("login_sign", sign);
		// registerByPhone passes null here.
		user.setPassword(password);
		currentUser = user;
		saveUser(user);
		return true;
	}

	@Override
	public final synchronized void bindUser(User user) {
		currentUser = user;
		saveUser(user);
	}

	/** Stores the user; a real account is also remembered for checkUser at the next start. */
	@Override
	public final void saveUser(User user) {
		// flush runs for the chief user as well.
		user.flush();
		if (!user.isChief()) {
			core.saveSystemConfig("login_user", user.getKey().getId());
		}
	}

	@Override
	public final synchronized void clearUser() {
		// Closes the user database, swaps in the fixed session and blanks the three stored
		// entries, so the next checkUser finds no remembered account; currentUser becomes the
		// chief user.
		core.closeUserDatabase();
		core.setRemoteCredentials(CHIEF_SESSION, null);
		core.saveSystemConfig("login_user", "");
		core.saveSystemConfig("login_session", "");
		core.saveSystemConfig("login_sign", "");
		currentUser = ((UserRepository) core.getComponent(PassengerMarker.class)).getOrCreateChiefUser();
	}

	@Override
	public final String getAccount() {
		return getUser().getMobile();
	}

	@Override
	public final String getToken() {
		// The chief user gets no token even when a session text is still stored.
		return isLoggedIn() ? loadConfig("login_session") : null;
	}

	@Override
	public final boolean checkToken(String account, String token) {
		// The account goes through toText, so a null account matches only an empty mobile; a null
		// token never matches.
		return token != null && token.equals(getToken()) && CacheUtils.toText(account).equals(getAccount());
	}

	/** Returns the server's message (shown to the user) or null when sending failed. */
	@Override
	public final String requestVerifyCode(String phone) {
		Response response = remote().call("sendVerifyCode", Param.of("mobile", phone));
		return response.isSuccess() ? CacheUtils.toText(response.getResult()) : null;
	}

	@Override
	public final boolean registerByPhone(String phone, String code) {
		Response response = remote().call("registerByPhone", Param.of("mobile", phone), Param.of("code", code));
		return response.isSuccess() && login((List) response.getResult(), null);
	}

	@Override
	public final boolean registerByEmail(String email, String password, String nickname) {
		Response response = remote().call("registerByEmail", Param.of("email", email),
				Param.of("password", password), Param.of("nick", nickname));
		return response.isSuccess() && login((List) response.getResult(), password);
	}

	@Override
	public final boolean changePassword(String oldPassword, String newPassword) {
		Response response = remote().call("changePassword", Param.of("old", oldPassword),
				Param.of("password", newPassword));
		if (response.isSuccess()) {
			getUser().setPassword(newPassword);
		}
		return response.isSuccess();
	}

	@Override
	public final boolean resetPassword(String oldPassword, String newPassword) {
		return changePassword(oldPassword, newPassword);
	}

	@Override
	public final boolean sendResetCode(String phone) {
		return remote().call("sendResetCode", Param.of("mobile", phone)).isSuccess();
	}

	@Override
	public final boolean resetPassword(String phone, String newPassword, String code) {
		return remote().call("resetPassword", Param.of("mobile", phone), Param.of("password", newPassword),
				Param.of("code", code)).isSuccess();
	}

	/** A new captcha (key and image) in place of key, which may be empty. */
	@Override
	public final KeyData getKeyData(String key) {
		Response response = remote().call("getCaptcha", Param.of("key", key));
		// A failed call gives an empty key, which the next check turns into null without
		// downloading.
		String newKey = response.isSuccess() ? CacheUtils.toText(response.getResult()) : "";
		String file = "captcha_" + newKey;
		// Downloads the image of newKey into the app-private file captcha_<key>, which is read
		// back below.
		if (CacheUtils.isEmpty(newKey) || !remote().ensureDownloaded(newKey, file)) {
			return null;
		}
		try {
			InputStream in = core.getApplication().openFileInput(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 (or 0).
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new KeyData(newKey, out.toByteArray());
		} catch (Exception e) {
			CacheUtils.logger.warn(e.toString(), e);
			return null;
		} finally {
			// Runs whether the copy succeeds or throws, so the captcha file does not stay on disk
			// after this call.
			core.getApplication().deleteFile(file);
		}
	}

	/** Mails the password of the account email once the captcha code of key is right. */
	@Override
	public final boolean findPassword(String email, String code, String key) {
		return remote().call("findPassword", Param.of("email", email), Param.of("code", code),
				Param.of("key", key)).isSuccess();
	}

	@Override
	public final boolean checkCode(String code, String account) {
		return false;
	}

	@Override
	public final boolean addRecord(String account, String name, String json) {
		return false;
	}

	@Override
	public final boolean updateRecord(String account, String name, String json) {
		return false;
	}

	/* ----------------------- 车站, 城市, 热门 ----------------------- */

	@Override
	public final List getStations() {
		Store table = core.getEntityStore(KyStation.class);
		// Integer.MAX_VALUE asks for every row; the iterator is closed once the list is built.
		PageIterator it = table.query("1=1 ORDER BY id");
		List list = PagedIterator.toList(it, Integer.MAX_VALUE);
		CursorList.closeQuietly(it);
		// An empty local store triggers a remote load; when that fails too, an empty list is
		// returned, never null.
		if (list == null || list.isEmpty()) {
			list = loadStations();
		}
		return list != null ? list : new ArrayList();
	}

	private List loadStations() {
		Response response = remote().call("listStations");
		if (!response.isSuccess()) {
			return null;
		}
		List list = (List) response.getResult();
		for (Iterator it = list.iterator(); it.hasNext();) {
			KyStation station = (KyStation) it.next();
			// Each fetched station is flushed to the local store, where the next getStations finds
			// it.
			station.touch();
			station.flush();
		}
		return list;
	}

	@Override
	public final List getCities() {
		String json = loadConfig("cities");
		// The JSON text is cached in sys_config under cities; clearCache blanks it so that the
		// next call fetches again.
		if (CacheUtils.isEmpty(json)) {
			json = loadCities();
		}
		// When parseList yields null, an empty list is returned instead.
		List list = JsonNode.parseList(json, new CityReader());
		return list != null ? list : new ArrayList();
	}

	private String loadCities() {
		Response response = remote().call("listCities");
		if (!response.isSuccess()) {
			return null;
		}
		String json = CacheUtils.toText(response.getResult());
		core.saveSystemConfig("cities", json);
		return json;
	}

	/** Hot destinations; null when there are none and the backend can't be reached. */
	@Override
	public final List getHotList() {
		List list = split(loadConfig("hot_dests"));
		return list.isEmpty() ? loadHotList() : list;
	}

	private List loadHotList() {
		Response response = remote().call("listHotDests");
		if (!response.isSuccess()) {
			return null;
		}
		List list = (List) response.getResult();
		// Stored joined by newlines, the form split reads back, so an item that holds a newline
		// would come back as two.
		core.saveSystemConfig("hot_dests", TextUtils.join("\n", list));
		return list;
	}

	private static List split(String text) {
		// Missing or empty text gives a new empty list. The copy into ArrayList is needed because
		// addHistory removes and inserts, which the fixed-size list of Arrays.asList rejects.
		return CacheUtils.isEmpty(text) ? new ArrayList() : new ArrayList(Arrays.asList(text.split("\n")));
	}

	/** Start station keys (true) or destination names (false), most recent first. */
	@Override
	public final List getHistory(boolean start) {
		return split(loadConfig(start ? "history_start" : "history_dest"));
	}

	@Override
	public final void addRecentStart(String stationKey) {
		addHistory(true, stationKey);
	}

	@Override
	public final void addRecentDest(String name) {
		addHistory(false, name);
	}

	/**
	 * synchronized so that two additions at once can't both read the old list and overwrite each
	 * other's item.
	 */
	private synchronized void addHistory(boolean start, String item) {
		List list = getHistory(start);
		// Removing first keeps every item once: adding "A" to [B, A, C] gives [A, B, C], and the
		// saved text is cut to the first HISTORY_SIZE items.
		list.remove(item);
		list.add(0, item);
		core.saveSystemConfig(start ? "history_start" : "history_dest",
				TextUtils.join("\n", list.subList(0, Math.min(HISTORY_SIZE, list.size()))));
	}

	/* ---------------------------- 图片 ---------------------------- */

	/** Downloads url once into the file cache (named by its digest) and decodes it. */
	@Override
	public final Bitmap loadImage(String key, String url) {
		if (CacheUtils.isEmpty(url)) {
			return null;
		}
		// The cache file is named by the 32-character MD5 hex of url, so the same url always maps
		// to the same file.
		String file = CacheUtils.sign(url);
		return remote().ensureDownloaded(url, file) ? core.getDataCache().loadBitmap(file, null) : null;
	}

	@Override
	public final Bitmap fetchImage(String key, String url) {
		return loadImage(key, url);
	}

	@Override
	public final Bitmap fetchStationImage(String code, String url) {
		return loadImage(code, url);
	}

	@Override
	public final boolean checkImage(String key, String url) {
		// Looks for the same digest-named file that loadImage writes, without downloading
		// anything.
		return !CacheUtils.isEmpty(url) && core.getDataCache().exists(CacheUtils.sign(url));
	}

	/** "http://..." when a newer version exists, other text when not, null on failure. */
	@Override
	public final String fetchUpdateUrl() {
		Response response = remote().call("checkUpdate", Param.of("version", core.getVersion()));
		return response.isSuccess() ? CacheUtils.toText(response.getResult()) : null;
	}

	/* ---------------------------- 设置 ---------------------------- */

	@Override
	public final String getStationId() {
		return prefs().getString("station_id", null);
	}

	@Override
	public final void setStationId(String stationId) {
		prefs().edit().putString("station_id", stationId).commit();
	}

	/** -1 when no ring was chosen. */
	@Override
	public final int getRingIndex() {
		return prefs().getInt("ring_index", -1);
	}

	@Override
	public final void setRingIndex(int index) {
		prefs().edit().putInt("ring_index", index).commit();
	}

	/** 0 for the default ring, which is the first of the list (or none chosen). */
	@Override
	public final int getRingId() {
		// Turns the -1 of no choice into 0: index -1 gives 0 and index 3 gives 3.
		return Math.max(getRingIndex(), 0);
	}

	/** The reminder switch that AppUtil.setAwokeEnabled keeps. */
	@Override
	public final boolean isNoticeEnabled() {
		return AppUtil.isAwokeEnabled(core.getApplication());
	}

	/** Hours ahead of departure for the reminder; 0 when none was chosen. */
	@Override
	public final int getAdvanceHours() {
		return prefs().getInt("advance_hours", 0);
	}

	@Override
	public final void setAdvanceHours(int hours) {
		prefs().edit().putInt("advance_hours", hours).commit();
	}

	@Override
	public final int getAppVersion() {
		return getAdvanceHours();
	}

	@Override
	public final long getLastUpdateTime() {
		return prefs().getLong("last_update_time", 0L);
	}

	@Override
	public final void setLastUpdateTime(long time) {
		prefs().edit().putLong("last_update_time", time).commit();
	}

	@Override
	public final void setStartIndex(int startIndex) {
		// Nothing reads it.
	}

	@Override
	public final void setEndIndex(int endIndex) {
		// Nothing reads it.
	}

	@Override
	public final void saveKey(String key) {
		// A key is set with "1" and removed with ""; hasKey treats any non-empty value as set.
		core.saveSystemConfig(key, "1");
	}

	@Override
	public final void removeKey(String key) {
		core.saveSystemConfig(key, "");
	}

	@Override
	public final boolean hasKey(String key) {
		return !CacheUtils.isEmpty(loadConfig(key));
	}

	@Override
	public final void deleteKey(String key) {
		removeKey(key);
	}

	@Override
	public final String getCachedValue(String key) {
		return loadConfig(key);
	}

	@Override
	public final void clearCache() {
		// Blanks the entries rather than deleting them, so the next getCities or getHotList finds
		// empty text and fetches again; stations are not cleared.
		core.saveSystemConfig("cities", "");
		core.saveSystemConfig("hot_dests", "");
	}

	/* ---------------------------- 提醒 ---------------------------- */

	/** The reminder of booking, keyed by the order's id; its title is the order key. */
	@Override
	public final Awoker createAwoker(KyOrder booking, boolean state) {
		Coach coach = booking.getCoach();
		// Keyed by the bare id of the order key, with the full id as title; the note joins start
		// and end station with the coach title.
		Awoker awoker = new Awoker(store, booking.getKey().getBareId(), booking.getKey().getId(),
				coach.getDepartureTime(), coach.getStartStation() + " → " + coach.getEndStation() + " " + coach.getTitle());
		awoker.setType(Awoker.TYPE_RIDE.id);
		awoker.setStateFlag(state);
		awoker.refreshTimestamp();
		awoker.flush();
		return awoker;
	}

	@Override
	public final List listAwokers() {
		// All reminders ordered by their time column, each row built by AwokerMapper.
		PageIterator it = store.table.query("1=1 ORDER BY time");
		List list = PagedIterator.toList(it, Integer.MAX_VALUE);
		CursorList.closeQuietly(it);
		return list;
	}

	@Override
	public final List listByState(boolean onlyOn) {
		List list = new ArrayList();
		for (Iterator it = listAwokers().iterator(); it.hasNext();) {
			Awoker awoker = (Awoker) it.next();
			// With onlyOn false every reminder passes; with true only those whose state is on.
			if (!onlyOn || awoker.isStateOn()) {
				list.add(awoker);
			}
		}
		return list;
	}

	/** Reminders not yet raised. */
	@Override
	public final List listPending() {
		List list = new ArrayList();
		for (Iterator it = listAwokers().iterator(); it.hasNext();) {
			Awoker awoker = (Awoker) it.next();
			if (!awoker.isFlag()) {
				list.add(awoker);
			}
		}
		return list;
	}

	@Override
	public final int getPendingCount() {
		// Builds the whole pending list just to count it, so every call reads all the reminders.
		return listPending().size();
	}

	@Override
	public final List listRecommended() {
		return Collections.emptyList();
	}

	/* ---------------------------- 同步 ---------------------------- */

	/** Orders of the logged-in user changed since the last sync, then news since the newest. */
	@Override
	public final void syncData() {
		// Set before any work and cleared in finally, so isSyncing reads false again even after an
		// exception.
		syncing = true;
		try {
			User user = getUser();
			User.initUser(user, core, this);
			if (!user.isChief()) {
				long now = System.currentTimeMillis();
				long last = getLastSync();
				// A last sync of 0 means none yet and is passed as null; the time taken before the
				// check is stored only when isExpired reports true.
				if (((OrderRepository) core.getComponent(OrderRepository.class)).isExpired(last > 0 ? new Date(last) : null)) {
					setLastSync(now);
				}
			}
			MessageStore messages = (MessageStore) core.getComponent(MessageStore.class);
			long newest = messages.getNewestNewsTime();
			// With no news stored, null is passed rather than a date at 0.
			messages.listSince(newest > 0 ? new Date(newest) : null);
		} finally {
			syncing = false;
		}
	}

	@Override
	public final boolean isSyncing() {
		return syncing;
	}

	/** Kept per user, in the user database. */
	@Override
	public final long getLastSync() {
		TimedEntry entry = core.loadUserConfig("last_sync");
		// The value is decimal millisecond text; a missing or empty entry reads as 0, while other
		// non-numeric text throws NumberFormatException.
		return entry == null || CacheUtils.isEmpty(entry.value) ? 0L : Long.parseLong(entry.value);
	}

	@Override
	public final void setLastSync(long lastSync) {
		core.saveUserConfig("last_sync", String.valueOf(lastSync));
	}

	@Override
	public final void resetSync() {
		setLastSync(0L);
	}

	/** Reloads stations, cities and hot destinations from the backend (weekly, at start). */
	@Override
	public final void updateCache() {
		// Fetches all three unconditionally and overwrites the stored copies; a failed call is
		// skipped without a report.
		loadStations();
		loadCities();
		loadHotList();
	}

	/** Fills the local lists that are still empty. */
	@Override
	public final void warmUp() {
		// Each getter fetches only while its local copy is empty, so when all three lists are
		// filled this makes no remote call.
		getStations();
		getCities();
		getHotList();
	}
}
