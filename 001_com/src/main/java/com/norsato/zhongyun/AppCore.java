/*
 * Builds and holds the app-wide services: a private SQLite database with a sys_config key/value
 * table, and server addresses and version read from the zykyapp.properties asset with built-in
 * fallbacks. It also holds the remote client, a counter cache that schedules flushing and syncing,
 * and service components keyed by interface class name. openUserDatabase opens a per-user
 * database, and createEntityStore puts the tables of four user-owned entity classes there and all
 * others in the system database. onActivity and isTimedOut track the last user activity, which the
 * nested TaskScheduler reads when deciding whether a task may run.
 */
package com.norsato.zhongyun;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.norsato.FileCache;
import com.norsato.TimedCache;
import com.norsato.TimedValue;
import com.norsato.mobile.counter.CounterCache;
import com.norsato.mobile.persistence.SqliteTable;
import com.norsato.mobile.remote.RemoteClient;
import com.norsato.mobile.remote.RemoteClient.ResponseHandler;
import com.norsato.mobile.remote.ServiceClient;
import com.norsato.tern.AccessorRegistry;
import com.norsato.tern.Addressable;
import com.norsato.tern.Store;
import com.norsato.tern.StoreManager;
import com.norsato.tern.ValueAccessor;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.tern.cache.Destroyable;
import com.norsato.tern.cache.DestroyableRegistry;
import com.norsato.tern.cache.ScheduledExecutor;
import com.norsato.tern.cache.TaskExecutor;
import com.norsato.tern.ext.FlushQueue;
import com.norsato.tern.ext.RepositoryRegistry;
import com.norsato.zhongyun.collectcenter.Collectible;
import com.norsato.zhongyun.collectcenter.b.CollectCenterImpl;
import com.norsato.zhongyun.company.CarrierService;
import com.norsato.zhongyun.company.b.CarrierServiceImpl;
import com.norsato.zhongyun.message.MessageStore;
import com.norsato.zhongyun.message.Reply;
import com.norsato.zhongyun.message.feedback.FeedBackService;
import com.norsato.zhongyun.system.SystemManager;
import com.norsato.zhongyun.system.data.AppDataService;
import com.norsato.zhongyun.ticket.KyOrder;
import com.norsato.zhongyun.ticket.KyTicket;
import com.norsato.zhongyun.ticket.OrderRepository;
import com.norsato.zhongyun.ticket.data.TicketServiceImpl;
import com.norsato.zhongyun.user.PassengerMarker;
import com.norsato.zhongyun.user.TimedEntry;
import com.norsato.zhongyun.user.User;
import com.norsato.zhongyun.user.UsualPassenger;
import com.norsato.zhongyun.user.store.UserRepository;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * @Description: 认证信息,远程服务配置,数据库管理
 */
public final class AppCore implements Destroyable {
	static String defaultApiUrl = "http://api.example:1350/app/a.m";
	static String defaultShareUrl = "http://api.example:1350/app/a.m";
	static String defaultWebUrl = "http://api.example:1350/app/a.m";
	static String defaultPushUrl = "http://push.example:1251/sns/p.m";
	public static String shareBaseUrl = "http://192.168.0.46:8080/sns/wxshare/";
	static String defaultChannel = "TEXT";
	static String appName = "zhongyun";
	static final Object lock = new Object();

	BuyApplication application;
	FileCache dataCache;
	TimedCache timedCache;
	SQLiteDatabase systemDatabase;
	SQLiteDatabase userDatabase;
	RepositoryRegistry logWriter;
	CounterCache syncManager;

	/**
	 * An inner class, so its canRun checks can read this core's lastActiveTime through hasActivity
	 * and isTimedOut.
	 */
	final TaskScheduler scheduler;
	Runnable idleTask;
	/**
	 * Milliseconds since the epoch of the last foreground activity; it stays 0 until onActivity
	 * first runs, and hasActivity and isTimedOut treat 0 as never active.
	 */
	long lastActiveTime;

	/**
	 * Maps an interface's fully qualified class name to its implementation; getComponent looks up
	 * the same key, so an unregistered class yields null.
	 */
	Map components = new HashMap();
	AccessorRegistry config = new AccessorRegistry();
	StoreManager persistenceManager = new StoreManager(this.config);
	RemoteClient remoteClient;
	ServiceClient remoteConfig;
	String apiUrl;
	String pushUrl;
	String shareUrl;
	String webUrl;
	String popularizeChannel;
	String applicationName;
	String version;
	Map attributes = new HashMap();

	private String pageRecordFile = "page.rcd";

	ResponseHandler remoteListener = new RequestErrorHandler(this); 
	private AppCore(Application application) {
		DestroyableRegistry.register(this);
		this.application = (BuyApplication) application;
		this.scheduler = new TaskScheduler();
		this.dataCache = new FileCache(this.application);
		SQLiteDatabase database = this.application.openOrCreateDatabase(
				"zhongyun.db", Context.MODE_PRIVATE, null);

		
		
		// Creates the key/value table used by saveSystemConfig and loadSystemConfig; IF NOT EXISTS
		// keeps the existing rows on every later start.
		database.beginTransaction();
		database.execSQL("CREATE TABLE IF NOT EXISTS sys_config (id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
		database.setTransactionSuccessful();
		database.endTransaction();
		this.systemDatabase = database;
		
		// Starts a flush queue and attaches it to logWriter, which every SqliteTable built by
		// createEntityStore receives.
		FlushQueue fileWriter = new FlushQueue();
		fileWriter.restartThread();
		logWriter = new RepositoryRegistry((byte) 0);
		logWriter.setFlusher(fileWriter);

		Properties properties;
		// If the asset cannot be opened, the IOException is logged and every value below falls
		// back to its default.
		try {
			properties = new Properties();
			InputStream fis = this.application.getAssets().open(
					"zykyapp.properties");
			if (fis != null) {
				properties.load(fis);
				fis.close();
				String value = properties.getProperty("Implementation-Version");
				if (value != null && value.length() > 0) {
					this.version = value;
				} else {
					BuyApplication.logger
							.warn("Not find Implementation-Version in zykyapp.properties");
				}
				this.apiUrl = properties.getProperty("URL1");
				this.pushUrl = properties.getProperty("URL2");
				this.shareUrl = properties.getProperty("URL3");
				this.webUrl = properties.getProperty("URL4");
				this.popularizeChannel = properties
						.getProperty("Popularize-Channel");
				this.applicationName = properties
						.getProperty("Application-Name");

			}
		} catch (IOException e) {
			BuyApplication.logger.error(e.toString(), e);
		}

		// Missing or empty values fall back to the defaults; for example, a file without URL1
		// leaves apiUrl null, so defaultApiUrl is used.
		if (this.version == null) {
			this.version = "1.0.0";
		}
		if (this.apiUrl == null || this.apiUrl.length() == 0) {
			this.apiUrl = defaultApiUrl;
		}
		if (this.pushUrl == null || this.pushUrl.length() == 0) {
			this.pushUrl = defaultPushUrl;
		}
		if(CacheUtils.isEmpty(this.shareUrl))
			this.shareUrl = defaultShareUrl;
		if(CacheUtils.isEmpty(this.webUrl))
			this.webUrl = defaultWebUrl;
		if(CacheUtils.isEmpty(this.popularizeChannel))
			this.popularizeChannel = defaultChannel;
		if(CacheUtils.isEmpty(this.applicationName))
			this.applicationName = appName;

		String deviceId = getDeviceId();
		DisplayMetrics dm = application.getResources().getDisplayMetrics();
		// Formatted as width x height in pixels, for example 720x1280.
		String screenPixel = String.valueOf(dm.widthPixels) + "x" + dm.heightPixels;
		this.remoteConfig = new ServiceClient(application, apiUrl, pushUrl, shareUrl, webUrl,
				"$android_chief@vendor.example", deviceId, screenPixel,
				this.version);
		this.remoteConfig.setChannel(this.popularizeChannel);
		this.remoteConfig.setAppName(this.applicationName);
		this.remoteClient = new RemoteClient(this.config, this.remoteConfig,
				this.dataCache);
		// Request errors from the remote client go to a RequestErrorHandler bound to this core.
		this.remoteClient.setHandler(this.remoteListener);
		this.syncManager = new CounterCache(this.systemDatabase, "android",
				this.remoteClient, scheduler);
		// The counter cache got this core's TaskScheduler as its scheduler, so its flush and sync
		// work is scheduled there.
		this.syncManager.scheduleFlush();
		this.syncManager.scheduleSync();

		// Components are keyed by interface name; openUserDatabase casts three of these entries
		// back to their concrete classes, so each key and its implementation type must stay
		// paired.
		this.components.put(PassengerMarker.class.getName(),
				new UserRepository(this));
		this.components.put(OrderRepository.class.getName(),
				new TicketServiceImpl(this));
		this.components.put(SystemManager.class.getName(), new AppDataService(
				this));
		this.components.put(CarrierService.class.getName(),
				new CarrierServiceImpl(this));
		this.components.put(Collectible.class.getName(), new CollectCenterImpl(
				this));

		this.components.put(MessageStore.class.getName(), new FeedBackService(
				this));

		this.timedCache = TimedCache.getInstance();
	}

	public final Object getAttribute(String name) {
		return attributes.get(name);
	}

	public final void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public static AppCore create(Application application) {
		return new AppCore(application);
	}

	/**
	 * Closes any previous user's database first, so only one user database is open at a time; the
	 * file is named from the user key's id, for example user42.db. It then creates user_config,
	 * lets the user, ticket and feedback components set up their parts, and passes the new and
	 * system databases to every registered table.
	 */
	public final synchronized void openUserDatabase(User user) {
		if (userDatabase != null) {
			closeUserDatabase();
		}
		BuyApplication.logger.info("初始用户数据库:" + user);
		SQLiteDatabase database = this.application.openOrCreateDatabase(
				"user" + user.getKey().getId() + ".db", Context.MODE_PRIVATE,
				null);
		database.beginTransaction();
		database.execSQL("CREATE TABLE IF NOT EXISTS user_config (id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
		database.setTransactionSuccessful();
		database.endTransaction();
		this.userDatabase = database;
		UserRepository userRepository = (UserRepository) this
				.getComponent(PassengerMarker.class);
		userRepository.initTables();

		TicketServiceImpl ticketServiceImpl = (TicketServiceImpl) this
				.getComponent(OrderRepository.class);
		ticketServiceImpl.initPayService();
		
		FeedBackService feedBackService = (FeedBackService) this.getComponent(MessageStore.class);
		feedBackService.registerReplies();

		// Every store in the manager must be a SqliteTable, as createEntityStore produces, or this
		// cast fails.
		Collection stores = this.persistenceManager.allStores();
		for (Object item : stores) {
			SqliteTable table = (SqliteTable) item;
			table.switchDatabase(database, systemDatabase);
		}
		// Hands this flag to the scheduler's runPending once the user database is ready.
		this.scheduler.applyFlags(1073741824);
	}

	/**
	 * Flushes and closes the current log writer and replaces it with a fresh one on its own flush
	 * queue, so stores created afterwards still get a writer. It then empties the store manager
	 * and closes the user database; when none is open, only that last step is skipped.
	 */
	public final void closeUserDatabase() {
		if (this.logWriter != null) {
			this.logWriter.flush();
			this.logWriter.close();
			FlushQueue fileWriter = new FlushQueue();
			fileWriter.restartThread();
			logWriter = new RepositoryRegistry((byte) 0);
			logWriter.setFlusher(fileWriter);
		}
		if (this.persistenceManager != null) {
			this.persistenceManager.clearAll();
		}
		if (this.userDatabase != null) {
			new StringBuilder("关闭用户数据库:").append(this.userDatabase.getPath());
			this.userDatabase.close();
			this.userDatabase = null;
		}
	}

	/**
	 * Tries the telephony device id, then the ro.serialno system property through reflection, then
	 * Settings.Secure.ANDROID_ID. It returns the first non-empty value, or an empty string; each
	 * failure is logged and the next source is tried.
	 */
	private String getDeviceId() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) application
					.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = telephonyManager.getDeviceId();
			if (deviceId != null && deviceId.length() > 0) {
				return deviceId;
			}
		} catch (Exception e) {
			BuyApplication.logger.error(e.toString(), e);
		}

		Class systemProperties = null;
		try {
			systemProperties = Class.forName("android.os.SystemProperties");
		} catch (Exception e) {
			BuyApplication.logger.error(e.toString(), e);
		}
		if (systemProperties != null) {
			try {
				Method method = systemProperties.getMethod("get", String.class,
						String.class);
				String key = (String) method.invoke(systemProperties,
						"ro.serialno", "");
				if (key != null && key.length() > 0) {
					return key;
				}
			} catch (Exception e) {
				BuyApplication.logger.error(e.toString(), e);
			}
			try {
				Method[] methods = systemProperties.getMethods();
				Object[] args = new Object[] { "ro.serialno", "" };
				Method getMethod = methods[2];
				String key = (String) getMethod.invoke(systemProperties, args);
				if (key != null && key.length() > 0) {
					return key;
				}
			} catch (Exception e) {
				BuyApplication.logger.error(e.toString(), e);
			}
		}

		String androidId = Settings.Secure.getString(application.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null || androidId.length() <= 0) {
			androidId = "";
		}
		return androidId;
	}

	/**
	 * Closes the user database first, then the system one; afterwards systemDatabase is null, so
	 * the sys_config methods must not be called again.
	 */
	@Override
	public final synchronized void destroy() {
		closeUserDatabase();
		this.systemDatabase.close();
		this.systemDatabase = null;
	}

	public final Object getComponent(Class componentId) {
		return this.components.get(componentId.getName());
	}

	/**
	 * Registers the accessor, then picks the database: tables for UsualPassenger, Reply, KyOrder
	 * and KyTicket go to the current user database, and all others go to the system database. The
	 * table is named after the class's simple name and replaces any earlier store under that name.
	 */
	public final Store createEntityStore(Class entityClass, ValueAccessor valueAccessor) {
		// 融入配置里
		config.register(valueAccessor, entityClass);
		// 创建如乘客，订单，消息等这些属于用户的数据库表的Store
		SQLiteDatabase database = UsualPassenger.class.equals(entityClass)
				|| Reply.class.equals(entityClass)
				|| KyOrder.class.equals(entityClass)
				|| KyTicket.class.equals(entityClass) ? this.userDatabase
				: this.systemDatabase;
		SqliteTable sqliteTable = new SqliteTable(valueAccessor, database,
				entityClass.getSimpleName(), this.logWriter);
		// 融入到管理器里
		this.persistenceManager.replace(entityClass.getSimpleName(),
				sqliteTable);
		return sqliteTable;
	}

	public final Store getEntityStore(Class entityClass) {
		return this.persistenceManager.getStore(entityClass);
	}

	public final Addressable findEntity(String key) {
		return this.persistenceManager.load(key);
	}

	public final AccessorRegistry getConfig() {
		return this.config;
	}

	public final StoreManager getEntityManager() {
		return this.persistenceManager;
	}

	public final RemoteClient getRemoteClient() {
		return this.remoteClient;
	}

	public final FileCache getDataCache() {
		return this.dataCache;
	}

	public final BuyApplication getApplication() {
		return this.application;
	}

	/**
	 * Upsert: the row is updated first, and when no row matched, the id is added and the row is
	 * inserted. The first save of a key inserts; later saves overwrite content and lastupdate.
	 */
	public final void saveSystemConfig(String key, String value) {
		ContentValues values = new ContentValues();
		values.put("content", value);
		values.put("lastupdate", CacheUtils.formatDate(new Date()));
		if (systemDatabase.update("sys_config", values, "id=?",
				new String[] { key }) == 0) {
			values.put("id", key);
			systemDatabase.insert("sys_config", null, values);
		}
	}

	/**
	 * Returns null when the key has no row; the finally block closes the cursor on the early
	 * return as well.
	 */
	public final TimedValue loadSystemConfig(String key) {
		Cursor cursor = systemDatabase.query("sys_config", new String[] {
				"content", "lastupdate" }, "id=?", new String[] { key }, null,
				null, null);
		try {
			if (cursor.moveToFirst()) {
				String content = cursor.getString(0);
				String lastUpdate = cursor.getString(1);
				Date date = CacheUtils.parseDate(lastUpdate);
				return new TimedValue(key, content, date);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Does nothing when no user database is open; otherwise it runs the same upsert as
	 * saveSystemConfig, on user_config.
	 */
	public final void saveUserConfig(String key, String value) {
		if (userDatabase != null) {
			ContentValues values = new ContentValues();
			values.put("content", value);
			values.put("lastupdate", CacheUtils.formatDate(new Date()));
			if (userDatabase.update("user_config", values, "id=?",
					new String[] { key }) == 0) {
				values.put("id", key);
				userDatabase.insert("user_config", null, values);
			}
		}
	}

	/**
	 * Returns null when no user database is open or the key has no row.
	 */
	public final TimedEntry loadUserConfig(String key) {
		if (userDatabase != null) {
			Cursor cursor = userDatabase.query("user_config", new String[] {
					"content", "lastupdate" }, "id=?", new String[] { key },
					null, null, null);
			try {
				if (cursor.moveToFirst()) {
					String content = cursor.getString(0);
					String lastUpdate = cursor.getString(1);
					Date date = CacheUtils.parseDate(lastUpdate);
					return new TimedEntry(key, content, date);
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	public final void setRemoteCredentials(String sessionKey, String signKey) {
		this.remoteConfig.setSessionKey(sessionKey);
		this.remoteConfig.setSignKey(signKey);
	}

	public final String getVersion() {
		return version;
	}

	public final String getPopularizeChannel() {
		return this.popularizeChannel;
	}

	/**
	 * The first call stamps the time and runs onNetworkAvailable. Later calls from the scheduler's
	 * own thread return early, so background work does not count as user activity; other calls
	 * refresh the timestamp. The refresh task is scheduled once, by the first call that gets past
	 * these checks.
	 */
	final synchronized void onActivity() {
		if (lastActiveTime <= 0) {
			lastActiveTime = System.currentTimeMillis();
			onNetworkAvailable();
		} else if (scheduler.isRunningHere()) {
			if (BuyApplication.logger.isDebugEnabled()) {
				BuyApplication.logger.debug("This is background task:" + Thread.currentThread());
			}
			return;
		} else {
			lastActiveTime = System.currentTimeMillis();
		}
		if (idleTask == null) {
			idleTask = new RefreshTask(this);
			scheduler.schedule(idleTask, 0, 60 * 1000, 15 * 1000);
		}
	}

	final synchronized void onNetworkIdle() {
		if (BuyApplication.logger.isDebugEnabled()){
			BuyApplication.logger.debug("onNetworkIdle...");
		}
		scheduler.applyFlags(536870912);
	}

	private synchronized void onNetworkAvailable() {
		if (BuyApplication.logger.isDebugEnabled()) {		
			BuyApplication.logger.debug("onNetworkAvailable...");
		}
		scheduler.applyFlags(268435456);
	}

	/**
	 * True only once activity has been seen and more than 60 s have passed since then: last
	 * activity at 1,000,000 ms gives true at 1,060,001 and false at 1,060,000.
	 */
	final boolean isTimedOut() {
		return lastActiveTime > 0
				&& ((lastActiveTime + 60 * 1000) < System.currentTimeMillis());
	}

	final boolean hasActivity() {
		return lastActiveTime > 0;
	}

	public final ScheduledExecutor getScheduler() {
		return scheduler;
	}

	public final void release() {
		this.persistenceManager.clearAll();
		this.timedCache.clear();
	}

	/**
	 * Checks a task's flag bits against this core's activity state; applyFlags forwards a flag to
	 * runPending.
	 */
	final class TaskScheduler extends TaskExecutor {
		public TaskScheduler() {
		}

		/**
		 * True only when every bit of flag is also set in flags: hasFlag(4096, 4096 | 8192) is
		 * true, and hasFlag(4096, 8192) is false.
		 */
		private static boolean hasFlag(int flag, int flags) {
			return flag == (flag & flags);
		}

		// 16384: 从不运行; 4096: 需有过活动; 8192: 需空闲超时
		@Override
		public final boolean canRun(int taskFlags) {
			// A task flagged 4096 | 8192 passes only after some activity has been recorded and
			// once the 60 s idle timeout has passed; a task carrying 16384 never passes.
			return !hasFlag(16384, taskFlags)
					&& (!hasFlag(4096, taskFlags) || AppCore.this
							.hasActivity())
					&& (!hasFlag(8192, taskFlags) || AppCore.this
							.isTimedOut());
		}

		final void applyFlags(int flag) {
			runPending(flag);
		}
	}
}
