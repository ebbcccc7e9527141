/*
 * Holds process-wide state for the app and runs its startup work. onCreate stores the instance in
 * a static field, migrates the channel id, detects an upgrade and posts device specs on a
 * background thread. Two seconds later it starts the download service, unpacks the bundled pkgs
 * database, loads installed games and posts crash logs. DAOs, the Volley queue, the stat service
 * and several helpers are built lazily by their getters on first call. Receivers relay
 * connectivity and package changes; connectivity recovery triggers GCM registration and a data
 * refresh. A handler polls every 5 seconds while a launched game stays in front, then restores
 * radios it finds flagged.
 */
package com.brivovia.gamecenter;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.db.BrivoViaPkgsDAO;
import com.brivovia.gamecenter.db.BrivoViaPkgsDBHelper;
import com.brivovia.gamecenter.fastdownload.HttpServerService;
import com.brivovia.gamecenter.gcm.RegistrationTask;
import com.brivovia.gamecenter.imageload.ImageCache;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkStateManager;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.service.StatService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.ErrorReporter;
import com.brivovia.gamecenter.util.GameBoosterAppLoaderHelper;
import com.brivovia.gamecenter.util.GameBoosterUIController2;
import com.brivovia.gamecenter.util.HomeIndexDataHelper;
import com.brivovia.gamecenter.util.InstalledGamesHelper;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class BrivoViaApplication extends Application {

    /**
     * Default Volley request tag used by addToRequestQueue when no tag is given, so
     * cancelPendingRequests(TAG) cancels those requests.
     */
    private static final String TAG = "BrivoViaApplication";
    public static final String IMAGE_DIR = "image";

    /**
     * Action broadcast system-wide by refreshNetwork when the network comes back from unavailable.
     */
    public static final String REFRESH_DATA_TYPE = "com.brivovia.gamecenter.refresh.data";
    public static final String REFRESH_DATA_BASE_FRAGMENT_TYPE = "com.brivovia.gamecenter.refresh.basefragment.data";
    public static final String EXIT_TYPE = "com.brivovia.gamecenter.exit";
    /**
     * Sentinel meaning no entrance has been recorded yet; setAppEntranceIfNone only overwrites
     * appEntrance while it still equals this value.
     */
    public static final String APPENTRANCE_INIT = "none";

    public boolean isMainActivityStart;

    /**
     * Local broadcast manager, set in onCreate and lazily by getEventBus; PackageReceiver
     * publishes package changes through it.
     */
    private static LocalBroadcastManager mEventBus = null;

    // Application 生命周期大于所有 Activity, 减少由上而下的引用
    private static volatile RequestQueue mRequestQueue;

    // 使用 volatile 修饰字段, 以确保对字段的写操作先于所有对它的读操作
    private static volatile BrivoViaApplication mApp;
    /**
     * Download DAO, created either by the delayed startup task or by the first getBrivoViaDAO
     * call, whichever comes first.
     */
    private BrivoViaDAO mDao;
    /**
     * Stays null until getBrivoViaPkgsDAO is called with doInit true; callers passing false get
     * null before that.
     */
    private BrivoViaPkgsDAO mPkgsDao;
    private SharedPreferences mPrefs;
    /**
     * Static lock that serializes unpacking the pkgs asset, because that step writes the database
     * file.
     */
    private static final Object SYNC_UNZIPPING_PKGS_DB = new Object();
    /**
     * Base user agent, generated once and reused by getUserAgent and getCustomUA.
     */
    private String mUserAgent;
    private String mApiHost;
    /**
     * Set only by the service connection callback, so it is null until the bind completes and
     * again after a disconnect.
     */
    private DownloadService mDownloadService;
    /**
     * Non-null once bindDownloadService has run; getBoundDownloadService checks it to avoid
     * binding again.
     */
    private ServiceConnection mServiceConnection;

    /**
     * Current state, refreshed by the connectivity receiver through setNetworkState.
     */
    private NetworkState mNetworkState;
    /**
     * Previous state compared in refreshNetwork to detect a change away from UNAVAILABLE; it
     * starts as UNAVAILABLE and is re-read at the end of onCreate.
     */
    private NetworkState mLastNetworkState = NetworkState.UNAVAILABLE;

    private HomeIndexDataHelper mHomeIndexDataHelper;

    public boolean isGCMInited = false;
    public boolean isGCMSupport = true;

    public boolean fromAppShortCutIcon = false;
    public boolean isClientUpgrade;
    private InstalledGamesHelper mInstalledGamesHelper;
    private GameBoosterAppLoaderHelper gameBoosterAppLoaderHelper;
    private ImageCache imageCache = null;
    private ErrorReporter mErrorReporter;
    private StatService mStatService;
    private String appEntrance = APPENTRANCE_INIT;

    /**
     * One receiver instance, so that registration and unregistration act on the same object.
     */
    private PackageReceiver mPkgStateReceiver = new PackageReceiver();

    private static synchronized void setApplication(BrivoViaApplication application) {
        mApp = application;
    }

    /**
     * Lazily wraps mApp, which onCreate sets before anything else runs.
     */
    public static synchronized LocalBroadcastManager getEventBus() {
        if (null == mEventBus) {
            mEventBus = LocalBroadcastManager.getInstance(mApp);
        }
        return mEventBus;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: getInstance, getBrivoViaPkgsDAO and postDeviceSpecs all read the static
        // mApp.
        setApplication(this);
        // reassignChannelIfNeeded on the next step reads mPrefs, so this assignment has to stay
        // before it.
        mPrefs = Prefs.getSharedPreferences();
        mEventBus = LocalBroadcastManager.getInstance(this);

        // 将旧版本用户的 channelId 转变成 gp2apk
        reassignChannelIfNeeded();

        // Returns at once; the UUID check and spec posting run on the TaskExecutor.
        genUUIDAndPostDeviceSpecs(mPrefs);

		//加载ErrorReporter
		mErrorReporter = new ErrorReporter(this);
		// Points the calling thread's context class loader at the loader that loaded
		// ErrorReporter.
		Thread.currentThread().setContextClassLoader(mErrorReporter.getClass().getClassLoader());
        
        // 判定是不是新客户端版本
        isClientUpgrade = isClientUpgrade();

		// A stored value of 0 means the key was never written. A fresh install stores the current
		// time, an upgrade overwrites it, and an ordinary restart keeps the old value.
		long time = Prefs.getSharedPreferences().getLong("pre_key_init_time", 0);
        // 初始化客户端时保存一遍时间戳
		if (time == 0) {
			Prefs.putObj("pre_key_init_time", System.currentTimeMillis());
		} else {
			// 如果客户端是升级的，覆盖该时间角 ( 不要随意改变位置 )
			if (isClientUpgrade)
				Prefs.putObj("pre_key_init_time", System.currentTimeMillis());
		}

		AppStateManager.init(this);
		// Initial snapshot only; the connectivity receiver replaces it later.
		mNetworkState = NetworkUtil.getNetworkState(this);

        // 等初始化主界面完成后，开始加载后台数据初始化
        TaskExecutor.scheduleTask(2000, new Runnable() {
            @Override
            public void run() {
                // 初始化下载数据库（之前新建任务）并执行下载服务
                if (!Util.isServiceRunning(BrivoViaApplication.this, DownloadService.class.getCanonicalName())) {
                    mDao = new BrivoViaDAO(BrivoViaDBHelper.getInstance(BrivoViaApplication.this));
                    mDao.updateDownloadRecordStatesToStopped();
                    Intent dlIntent = new Intent(BrivoViaApplication.this, DownloadService.class);
                    startService(dlIntent);
                }

                // 解压本地 Package 的数据库
                getBrivoViaPkgsDAO(true);

                // 初始化已安装游戏信息
                mInstalledGamesHelper = new InstalledGamesHelper();
                // Goes through the lazy getter so later getGameBoosterHelper calls and
                // onTerminate's unregister act on this same instance.
                gameBoosterAppLoaderHelper = getGameBoosterHelper();
                mInstalledGamesHelper.initInstalledGameInfoListAndMap();
                mInstalledGamesHelper.runRepeatableTasksIfNeeded();

                // 开始 check pending download tasks
                CheckPendingDownloadTaskService.start(BrivoViaApplication.this, null, false);
                
                //启动下载服务器
                HttpServerService.start(BrivoViaApplication.this);
                
                // 等加载完数据库后再提交崩溃日志
                postErrorLogs(mErrorReporter);
            }
        });

		// 监听程序内部网络状态的变化
        registerPackageStateChanageReceiver();
		// Each connectivity broadcast updates mNetworkState and the proxy flag, then runs
		// refreshNetwork.
		monitorNetworkState();
		// Baseline for refreshNetwork's transition check.
		mLastNetworkState = NetworkStateManager.getNetworkState();

        // 初始化绑定 download service
        bindDownloadService();
    }

    public void setImageCache(ImageCache imageCache2) {
		imageCache = imageCache2;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public ErrorReporter getErrorReporter(){
		return mErrorReporter;
	}

    /**
     * The base agent is cached, but the "; " separator and the extras from Util.getUserAgentExtra
     * are rebuilt on every call.
     */
    public String getCustomUA() {
        if (TextUtils.isEmpty(mUserAgent)) {
            mUserAgent = Util.gennerateUserAgent(getInstance());
        }

        StringBuilder sb = new StringBuilder(mUserAgent).append("; ");
        Util.getUserAgentExtra(this, sb);

        return sb.toString();
    }

    /**
     * A null stored UUID means first use: an id is created and specs are posted. Otherwise specs
     * are posted again only if the stored success flag is false. The flag takes the post result,
     * so a failed post is retried on the next launch.
     */
    private void genUUIDAndPostDeviceSpecs(final SharedPreferences prefs) {
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                String uuid = prefs.getString("pref_uuid", null);
                if (uuid == null) { // 第一次使用或版本升级
                    // ensureUUIDIsExisting re-checks under the instance lock and records the
                    // activation stat only when it creates a new id.
                    uuid = ensureUUIDIsExisting(prefs);
                    // 一次性的设备参数提交
                    Prefs.putObj("pref_posted_device_specs", postDeviceSpecs(uuid));

                } else {
                    // 之前请求上报参数时，可能网络异常。如果之前提交失败，再提交一次。
                    if (!prefs.getBoolean("pref_posted_device_specs", false)) {
                        Prefs.putObj("pref_posted_device_specs", postDeviceSpecs(uuid));
                    }
                }
            }

            // Collects version name, channel, device id, subscriber id, model and Wi-Fi MAC, and
            // returns NetService's boolean result; the caller stores that result as the posted
            // flag.
            private boolean postDeviceSpecs(String uuid) {
                TelephonyManager tm = (TelephonyManager) BrivoViaApplication.this.getSystemService(
                        Context.TELEPHONY_SERVICE);

                String versionName = Util.getVersionName(BrivoViaApplication.this);
                String channelId = BusinessUtil.getChannelId(BrivoViaApplication.this);
                String imei = tm.getDeviceId();
                String imsi = tm.getSubscriberId();
                String model = Build.MODEL;
                String mac = Util.getWifiMacAddress(mApp);

                return NetService.postDeviceSpecs(versionName, uuid, channelId, imei, imsi, model,
                        mac);
            }
        });
    }

    /**
     * 创建并初始化 StatService 实例.
     */
    private synchronized void ensureStatService() {
        if (mStatService == null) {
            mStatService = new StatService(this);
        }
    }

    /**
     * Logs the line verbosely, then forwards it to StatService under the instance lock.
     */
    public synchronized void addStat(String line) {
        ensureStatService();
        if (mStatService != null) {
            LogUtils.v(line);
            mStatService.addStat(line);
        }
    }

    /**
     * @see com.brivovia.gamecenter.service.StatService#addStat(String, boolean)
     */
    public synchronized void addStat(String line, boolean immediateFlush) {
        ensureStatService();
        if (mStatService != null)
            mStatService.addStat(line, immediateFlush);
    }

    /**
     * Builds "action`primary`value`secondary", and a missing key becomes an empty field. For
     * example, action "click" with {primary: "a"} gives "click`a``".
     */
    public void addStat(String action, HashMap<String, String> dataMap) {
        // A null map is treated as empty, which yields "action```".
        if (dataMap == null) {
            dataMap = new HashMap<String, String>();
        }

        final String[] argsNames = new String[] { "primary", "value", "secondary" };
        final String[] args = new String[argsNames.length];
        final StringBuilder sb = Util.getThreadSafeStringBuilder();
        sb.append(action);
        for (int i = 0; i < argsNames.length; i++) {
            args[i] = dataMap.containsKey(argsNames[i]) ? dataMap.get(argsNames[i]) : "";
            sb.append("`").append(args[i]);
        }

        addStat(sb.toString());
    }

    /**
     * Exactly three arguments are required, otherwise IllegalStateException is thrown. For
     * example, ("open", "x", "1", "y") gives "open`x`1`y", the same layout as the map overload.
     */
    public void addStat(String action, String... args) {
        if (args.length != 3) {

            throw new IllegalStateException("参数必须为3个");
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(action);

        for (String item : args) {
            sb.append("`").append(item);
        }

        addStat(sb.toString());
    }

    public void addStatOnlyAction(String action) {
        // Three empty fields, matching the four-field layout used by the other addStat overloads.
        addStat(action + "```");
    }

    /**
     * The read and the create happen under the instance lock, so concurrent callers see one UUID.
     */
    public synchronized String ensureUUIDIsExisting(SharedPreferences prefs) {
        String uuid = prefs.getString("pref_uuid", null);
        if (uuid == null) {
            // Stat line with empty primary and value fields and the screen density as the
            // secondary field.
            addStat("activate```" + Util.getDensity(BrivoViaApplication.this));
            uuid = UUID.randomUUID().toString();
            Prefs.putObj("pref_uuid", uuid);
        }
        return uuid;
    }

    public static BrivoViaApplication getInstance() {
        return mApp;
    }

    /**
     * Returns the DAO built by the startup task if that ran first; otherwise it creates one here.
     */
    public BrivoViaDAO getBrivoViaDAO() {

        if (null == mDao) {
            mDao = new BrivoViaDAO(BrivoViaDBHelper.getInstance(this));
        }
        return mDao;

    }

    /**
     * Generated only while the cached value is empty; after that the same string is returned.
     */
    public String getUserAgent() {
        if (TextUtils.isEmpty(mUserAgent)) {
            mUserAgent = Util.gennerateUserAgent(getInstance());
        }
        return mUserAgent;
    }

    /**
     * Read from R.string.api_host on the first call and cached afterwards.
     */
    public final String getApiHost() {
        if (null == mApiHost) {
            loadApiHost();
        }
        return mApiHost;
    }

    private void loadApiHost() {
        mApiHost = getResources().getString(R.string.api_host);
    }

    /**
     * Every call creates a new ServiceConnection and binds again.
     */
    public void bindDownloadService() {
        mServiceConnection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName className) {
                mDownloadService = null;
            }

            public void onServiceConnected(ComponentName className, IBinder service) {
                try {
                    // Only a DownloadService.Binder is accepted; any other binder leaves
                    // mDownloadService unchanged.
                    if (service instanceof DownloadService.Binder) {
                        mDownloadService = ((DownloadService.Binder) service).getDownloadService();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        bindService(new Intent(this, DownloadService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Binds only if no binding was ever started, and may return null until the connection is made.
     */
    public DownloadService getBoundDownloadService() {
        if (null == mServiceConnection) {
            bindDownloadService();
        }
        return mDownloadService;
    }

    private void setNetworkState(NetworkState networkState) {
        mNetworkState = networkState;
        // The HTTP proxy is enabled only for NET_2G_WAP and disabled for every other state.
        HttpClientWrapper.setUseProxy(networkState == NetworkState.NET_2G_WAP);
    }

    public NetworkState getNetworkState() {
        if (mNetworkState == null)
            mNetworkState = NetworkUtil.getNetworkState(this);
        return mNetworkState;
    }

    /**
     * Returns true only when no upgrade was rejected within the window and the channel allows
     * checking. A channel starting with "wm" (any case) allows checking only once its first-start
     * timestamp is older than the window. Any exception makes the result false.
     */
    public boolean needCheckNewVersion(Context context, SharedPreferences mPref) {
        boolean needCheck = false;
        try {
            // 渠道号以 wm 开头的版本默认不检测版本更新
            boolean needCheckNewVersion = !BusinessUtil.getChannelId(context).toLowerCase()
                    .startsWith("wm");

            // 86400000 ms is 24 hours; both the rejection window and the first-start window below
            // use this span.
            long days7 = 86400000L;
            long lastRejectTs = mPref.getLong("pref_last_reject_upgrade_timestamp", 0);
            // For example, a rejection stored 10 hours ago skips everything and returns false; one
            // stored 30 hours ago continues.
            if (lastRejectTs == 0 || lastRejectTs + days7 < System.currentTimeMillis()) {

                if (!needCheckNewVersion) {
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    File file = new File(info.applicationInfo.sourceDir);
                    long firstInstalledTs = mPref.getLong("tmp_first_start_ts", 0);

                    // Restarts the window when no timestamp is stored or the APK file was modified
                    // after it. For a "wm" channel installed just now this stores now, so checking
                    // begins 24 hours later.
                    if (firstInstalledTs == 0 || firstInstalledTs < file.lastModified()) {
                        firstInstalledTs = System.currentTimeMillis();
                        Prefs.putObj("tmp_first_start_ts", firstInstalledTs);
                    }

                    if (firstInstalledTs + days7 < System.currentTimeMillis()) {
                        needCheckNewVersion = true;
                    }
                }

                if (needCheckNewVersion) {
                    needCheck = true;
                }
            }
        } catch (Exception e) {
        }

        return needCheck;
    }

    /**
     * Gunzips the "pkgs" asset into pkgs.db when that file is missing or the version code has
     * increased. An existing database recorded above version 8 is not overwritten; the asset goes
     * to pkgs.db.tmp instead, and its names are merged into pkgs.db. With doInit false it only
     * returns the current DAO.
     */
    public BrivoViaPkgsDAO getBrivoViaPkgsDAO(boolean doInit) {
        if (null == mPkgsDao && doInit) {

            // 若本地存在 pkgs db 文件, 总是先使用之. 事后再对其做合并操作
            final String TMP_PKGS_DB = "pkgs.db.tmp";
            final File TMP_PKGS_DB_FILE = getDatabasePath(TMP_PKGS_DB);
            String targetPath = mApp.getDatabasePath("pkgs.db").getAbsolutePath();

            // 解压本地 Package 的数据库
            synchronized (SYNC_UNZIPPING_PKGS_DB) {
                // 释放 db 需要写操作, 所以需要同步线程

                // 原始 pkgs.db 保存在 assets 目录, 客户端启动时会相应解压到 data/db/ 目录(
                // /data/data/com.brivovia.gamecenter/databases/pkgs.db).
                // 这里通过客户端版本升级来控制 pkgs.db 更新机制, 使用 versionCode 作为文件写入校验.
                int currVersionCode = 1;
                // Falls back to 1 when the package lookup fails.
                try {
                    currVersionCode = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                            0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                boolean isPkgsDbExists = new File(targetPath).exists();
                // Version code of the last completed unpack, or 0 if none.
                int lastVersionCode = mPrefs.getInt("pref_key_cur_pkgs_db", 0);
                // For example, pkgs.db exists and stores 10 while the current code is 12: the
                // asset goes to the tmp file. If the stored value were 5, pkgs.db itself would be
                // overwritten.
                if (!isPkgsDbExists || currVersionCode > lastVersionCode) {
                    InputStream gzipInputStream = null;
                    OutputStream outputStream = null;
                    try {

                        gzipInputStream = new GZIPInputStream(mApp.getAssets().open("pkgs"));
                        // 1. 若未解压过
                        // 或
                        // 2. 或当前版本大版本升级后, 皆覆盖之
                        // 若尚存合并pkgs.db 文件时, 将新的 pkgs.db 写到 pkgs.db.tmp 文件
                        if (isPkgsDbExists && lastVersionCode > 8) {
                            targetPath = TMP_PKGS_DB_FILE.getAbsolutePath();
                        }

                        File dbFile = new File(targetPath);

                        LogUtils.e(dbFile.getAbsolutePath()+"---"+dbFile.exists());
                        // FileOutputStream truncates any existing file before the decompressed
                        // bytes are copied in 4096-byte chunks.
                        outputStream = new FileOutputStream(dbFile);
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = gzipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }

                        // Recorded only after the whole copy succeeds; on an exception the version
                        // is not stored, so the next init unpacks again.
                        Prefs.putObj("pref_key_cur_pkgs_db", currVersionCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        Util.closeCloseable(gzipInputStream);
                        Util.closeCloseable(outputStream);
                    }
                }
            }
            
            // The DAO is created whether or not the unpack succeeded.
            BrivoViaPkgsDBHelper dbHelper = new BrivoViaPkgsDBHelper(this);
            mPkgsDao = new BrivoViaPkgsDAO(dbHelper);

            // check 是否存在 pkgs.db.tmp 文件 并做相应操作
            if (TMP_PKGS_DB_FILE.exists()) {
                // Bare helper used only to open the tmp file; its callbacks are empty, so no
                // schema is created or changed.
                SQLiteOpenHelper tmpHelper = new SQLiteOpenHelper(this, TMP_PKGS_DB, null, 1) {

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }

                    @Override
                    public void onCreate(SQLiteDatabase db) {
                    }
                };

                SQLiteDatabase tx_dest = null;
                SQLiteDatabase tx_src = null;
                Cursor c_src = null;
                SQLiteStatement insert = null;
                // Marks that the transaction began, so endTransaction in finally is called only in
                // that case.
                boolean ready = false;

                try {

                    tx_dest = dbHelper.getWritableDatabase();
                    tx_src = tmpHelper.getReadableDatabase();
                    tx_dest.beginTransaction();
                    ready = true;

                    // INSERT OR IGNORE skips rows that raise a constraint conflict instead of
                    // aborting the merge.
                    insert = tx_dest.compileStatement(
                            "INSERT OR IGNORE INTO pkgs (pkg_name) VALUES (?)");

                    c_src = tx_src.rawQuery("SELECT pkg_name FROM pkgs", null);

                    // 在同一事务内逐条插入临时库中的包名
                    if (c_src.moveToFirst()) {
                        while (!c_src.isAfterLast()) {
                            String pkgName = c_src.getString(0);
                            insert.bindString(1, pkgName);
                            insert.executeInsert();

                            c_src.moveToNext();
                        }
                    }
                    // Without this call, endTransaction rolls back every insert made above.
                    tx_dest.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (ready) {
                        tx_dest.endTransaction();
                    }
                    if (null != insert) {
                        insert.close();
                    }
                    if (null != c_src) {
                        c_src.close();
                    }
                    if (null != tx_src) {
                        tx_src.close();
                    }
                    // The tmp file is deleted whether the merge succeeded or failed.
                    if (TMP_PKGS_DB_FILE.exists()) {
                        TMP_PKGS_DB_FILE.delete();
                    }
                }
            }
        }
        return mPkgsDao;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (gameBoosterAppLoaderHelper != null) {
            gameBoosterAppLoaderHelper.unregisterReceiver();
        }
        unregisterPackageStateChanageReceiver();
        if(globalHeartBeatHandler != null) {
            globalHeartBeatHandler.removeMessages(0);
        }
    }

	/**
	 * Called from the delayed startup task after the databases are initialized.
	 */
	private void postErrorLogs(final ErrorReporter reporter) {
		reporter.checkAndPostCrashLog();
	}

    private void monitorNetworkState() {
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                setNetworkState(NetworkUtil.getNetworkState(mApp));
                refreshNetwork();
            }

        }, intentFilter);
    }

    /**
     * 当网络从不可用变到可用的时候,就重新注册GCM推送服务
     */
    private void refreshNetwork() {
        // Reads NetworkStateManager here, not the mNetworkState field that the receiver just set.
        NetworkState currentState = NetworkStateManager.getNetworkState();

        // Acts only on a change from UNAVAILABLE to any other state; an available-to-available
        // broadcast does nothing.
        if (mLastNetworkState == NetworkState.UNAVAILABLE
                && currentState != NetworkState.UNAVAILABLE) {

            // 初始化GCM推送服务，刷新首页数据
            RegistrationTask registrationTask = new RegistrationTask(this);
            registrationTask.execute();

            Intent intent = new Intent();
            intent.setAction(REFRESH_DATA_TYPE);
            // Sent with the Context's sendBroadcast, not through the local event bus.
            sendBroadcast(intent);

            // 首页数据的恢复重连
            getHomeIndexDataHelper().requestIfNetworkAvailable();
        }
        mLastNetworkState = NetworkStateManager.getNetworkState();
    }

    /**
     * On first run it stores the version code and returns false. Later it returns true only when
     * the code has increased, logging "upgrade`<channel>`<yyyy-MM-dd HH>`" and storing the new
     * code. A lower or equal code returns false and leaves the stored value alone.
     */
    private boolean isClientUpgrade() {

        boolean result = false;
        int storeVC = Prefs.getSharedPreferences().getInt("pref_key_client_version", 0);
        int currectVC = Util.getVersionCode(this);
        if (storeVC == 0) {
            Prefs.putObj("pref_key_client_version", currectVC);
        } else {
            if (currectVC > storeVC) {
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH");
                addStat("upgrade`" + BusinessUtil.getChannelId(mApp) + "`"
                        + simpleDateFormat.format(date) + "`");
                result = true;
                Prefs.putObj("pref_key_client_version", currectVC);
            }
        }
        return result;
    }

    /**
     * 如果安装过九游盒子就取九游盒子的渠道及自己的渠道进行比较,都是GP就将渠道号改为GP2APK<br>
     * 如果没有安装过九游盒子就取自己的渠道进行比较,是gp就保存,如果有过九游盒子了就保留之前的
     */
    private void reassignChannelIfNeeded() {
        // If the package com.brivovia.gamecentre is installed, this branch runs once. When this
        // client's channel is "kd_25" (any case), the other package's channel is stored, with
        // "kd_25" replaced by "gp2apk". Otherwise the stored channel is kept unless it is empty or
        // "kd_25", in which case the published one is used.
        if (Util.isAppInstalled(this, "com.brivovia.gamecentre")) {
            boolean hasReassignChannel = mPrefs.getBoolean("pref_key_has_reassigned_chaanel", false);
            if (!hasReassignChannel) {
                // The flag is set before the channel test, so the branch never runs again, even
                // when this client's channel is not "kd_25".
                Prefs.putObj("pref_key_has_reassigned_chaanel", true);
                // 取本地客户端的渠道号
                String currentClient = BusinessUtil.getChannelId(this, this.getPackageName());
                if ("kd_25".equalsIgnoreCase(currentClient)) {
                    String cidByAppName = BusinessUtil.getChannelId(this, "com.brivovia.gamecentre");
                    if ("kd_25".equalsIgnoreCase(cidByAppName)) {
                        cidByAppName = "gp2apk";
                    }
                    Prefs.putObj("pref_channel_id", cidByAppName);
                }
            }

        } else {// 之前没有安装过旧九游盒子

            String publishChannelId = BusinessUtil.getChannelId(this, this.getPackageName());
            String previousCid = Prefs.getSharedPreferences().getString("pref_channel_id", "");

            // 当前 GP 版本
            if ("kd_25".equalsIgnoreCase(publishChannelId)
                    || "kd_25".equalsIgnoreCase(previousCid)) {
                // Flag set when either the published or the stored channel is "kd_25".
                Prefs.putObj("pref_isclient_down_from_gp", 1);
            }
            // For example, stored "" with published "abc" stores "abc"; stored "kd_25" with
            // published "abc" also stores "abc".
            previousCid = !TextUtils.isEmpty(previousCid) && !"kd_25".equalsIgnoreCase(previousCid) ? previousCid
                    : publishChannelId;
            Prefs.putObj("pref_channel_id", previousCid);
        }
    }

    public GameBoosterAppLoaderHelper getGameBoosterHelper() {
        if (gameBoosterAppLoaderHelper == null) {
            gameBoosterAppLoaderHelper = new GameBoosterAppLoaderHelper(this);
        }
        return gameBoosterAppLoaderHelper;
    }

    /**
     * Finds the first running process named after this package and returns true only if its pid is
     * this process's pid; if no such process is listed, it returns false.
     */
    private boolean checkMainProcess() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : infos) {
            if (appProcess.processName.equals(getPackageName())) {
                if (appProcess.pid == android.os.Process.myPid())
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * @return The Volley Request queue, the queue will be created if it is null
     */
    public RequestQueue getRequestQueue() {

        // Double-checked locking on the volatile field, so only one queue is ever created.
        if (mRequestQueue == null) {
            synchronized (BrivoViaApplication.class) {
                if (mRequestQueue == null) {
                    mRequestQueue = Volley.newRequestQueue(getApplicationContext());
                }
            }
        }

        return mRequestQueue;
    }

    /**
     * Adds the specified request to the global queue, if tag is specified then
     * it is used else Default TAG is used.
     * 
     * @param req
     * @param tag
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {

        // A null or empty tag falls back to TAG; cancelPendingRequests must be given the same tag
        // to cancel the request.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    /**
     * Adds the specified request to the global queue using the Default TAG.
     * 
     * @param req
     */
    public <T> void addToRequestQueue(Request<T> req) {

        req.setTag(TAG);

        getRequestQueue().add(req);
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important to
     * specify a TAG so that the pending/ongoing requests can be cancelled.
     * 
     * @param tag
     */
    public void cancelPendingRequests(Object tag) {

        // Does nothing before the queue has been created.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public String getAppEntrance() {
        return appEntrance;
    }

    /**
     * Only the first entrance after a reset is kept; later calls just log the current value.
     */
    public void setAppEntranceIfNone(String entrance) {
        if (appEntrance.equals(APPENTRANCE_INIT)) {
            appEntrance = entrance;
        }
        LogUtils.w("appEntrance--->" + appEntrance);
    }

    public void resetAppEntrance() {
        appEntrance = APPENTRANCE_INIT;
        LogUtils.w("appEntrance--->" + appEntrance);
    }

    public HomeIndexDataHelper getHomeIndexDataHelper() {
        if (mHomeIndexDataHelper == null) {
            mHomeIndexDataHelper = new HomeIndexDataHelper(this);
        }
        return mHomeIndexDataHelper;
    }

    private void registerPackageStateChanageReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter1.addAction(Intent.ACTION_PACKAGE_CHANGED);

            // Package broadcasts carry a package: data URI, so the filter needs this scheme to
            // match them.
            filter1.addDataScheme("package");
            registerReceiver(mPkgStateReceiver, filter1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void unregisterPackageStateChanageReceiver() {
        try {
            // Exceptions, such as unregistering a receiver that was never registered, are caught
            // and printed.
            if (mPkgStateReceiver != null)
                unregisterReceiver(mPkgStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns "package:com.x" into "com.x" by taking the text after the first colon. ADDED and
     * REMOVED get a type extra; CHANGED is sent with the package name only.
     */
    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String dataString = intent.getDataString();
            String packageName = dataString.substring(dataString.indexOf(":") + 1,
                    dataString.length());
            Intent it = new Intent("com.brivovia.gamecenter.eventbus.EventBus.packagechange");
            it.putExtra("PACKAGE_NAME", packageName);
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                it.putExtra("PACKAGE_TYPE_NAME", "PACKAGE_ADDED");
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                it.putExtra("PACKAGE_TYPE_NAME", "PACKAGE_REMOVED");
            }
            mEventBus.sendBroadcast(it);
        }
    }

    /**
     * While isTheGameStartFromClient is true, it reposts what 0 every 5000 ms. The first time it
     * is false, it restores the saved toggles and stops rescheduling.
     */
    public Handler globalHeartBeatHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if(isTheGameStartFromClient()) {
                sendEmptyMessageDelayed(0, 5000);
            }else {
                // 游戏仍在前台时继续心跳检测,
                // 否则检测节电模式是否切换了，已经切换了就切换回来
                resetSavingMode();
            }
        }

    };

    /**
     * For each of GPS, mobile data, Wi-Fi and Bluetooth whose saved flag is true, it switches the
     * radio on and clears the flag. If the toggle throws, the flag stays set for the next run.
     */
    private void resetSavingMode() {
        if (Prefs.getSharedPreferences().getBoolean(GameBoosterUIController2.GPS_LAST_STATE, false)) {
            try {
                Util.toggleGPSModule(this, true);
                Prefs.putObj(GameBoosterUIController2.GPS_LAST_STATE, false);
            } catch (Exception e) {
            }
        }
        if (Prefs.getSharedPreferences().getBoolean(GameBoosterUIController2.GPRS_LAST_STATE, false)) {
            try {
                Util.toggleGPRS(this, true);
                Prefs.putObj(GameBoosterUIController2.GPRS_LAST_STATE, false);
            } catch (Exception e) {
            }
        }
        if (Prefs.getSharedPreferences().getBoolean(GameBoosterUIController2.WIFI_LAST_STATE, false)) {
            try {
                Util.toggleWifi(this, true);
                Prefs.putObj(GameBoosterUIController2.WIFI_LAST_STATE, false);
            } catch (Exception e) {
            }
        }
        if (Prefs.getSharedPreferences().getBoolean(GameBoosterUIController2.BT_LAST_STATE, false)) {
            try {
                Util.toggleBlueTooth(this, true);
                Prefs.putObj(GameBoosterUIController2.BT_LAST_STATE, false);
            } catch (Exception e) {
            }
        }
        if(Prefs.getSharedPreferences().getInt(GameBoosterUIController2.BRIGHTNESS_LAST_STATE, 0)!=0) {
        }
    }

    /**
     * Checks first whether the name of the first listed running process starts with the stored
     * OPEN_APP_ID. If not, it checks whether the top task's base activity belongs to that id or to
     * this app, comparing names in any case.
     */
    private boolean isTheGameStartFromClient() {
        boolean isInSavingMode = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
        if(infoList != null && infoList.size() > 0) {
            ActivityManager.RunningAppProcessInfo info = infoList.get(0);
            String pkgId = Prefs.getSharedPreferences().getString(GameBoosterUIController2.OPEN_APP_ID, "");
            String process = info.processName;
            if(process.startsWith(pkgId)) {
                isInSavingMode = true;
            } else {
                isInSavingMode = false;
            }
        }
        if(!isInSavingMode) {
            // Only the single topmost task is requested.
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if(infoList != null && taskList.size() > 0) {
                ActivityManager.RunningTaskInfo info = taskList.get(0);
                String pkgId = Prefs.getSharedPreferences().getString(GameBoosterUIController2.OPEN_APP_ID, "");
                if(info.baseActivity.getPackageName().equalsIgnoreCase(pkgId) || info.baseActivity.getPackageName().equalsIgnoreCase(this.getPackageName())) {
                    isInSavingMode = true;
                } else {
                    isInSavingMode = false;
                }
            }
        }
        return isInSavingMode;
    }
}
