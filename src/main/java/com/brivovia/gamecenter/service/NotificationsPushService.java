/*
 * Runs a background Android service that fetches promotional notices from a server, stores them
 * through BrivoViaDAO and posts them as status-bar and lock-screen notifications. Work arrives as
 * intents in onStartCommand, which hands each one to TaskExecutor: the repeating alarm set by
 * startAlarm, connectivity changes, pushed or message payloads, one-shot show alarms and download
 * clicks. Every notice list, whether fetched by getNotificationsPost or pushed as JSON, goes
 * through addNotificationsByJsArray. There showNotify decides for each notice whether to show it
 * now, schedule it with setShowAlarm or mark it expired. notifyObject builds the click intent and
 * the base notification, and createNotification fills the custom RemoteViews and loads images
 * asynchronously, posting the notification again as each image arrives. Shared state is kept in
 * the DAO rows' status values, a few preference keys and instance fields such as the rotating
 * notification id list.
 */
package com.brivovia.gamecenter.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gcm.GCMRegistrar;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.NotificationDirectActivity;
import com.brivovia.gamecenter.OpenMarketActivity;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.gcm.RegistrationTask;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.util.BitmapUtil;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.PackageUtil;
import com.brivovia.gamecenter.util.RecommSysHelper;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知PUSH server
 *
 */
@SuppressLint("SimpleDateFormat")
public class NotificationsPushService extends Service {
    /**
     * Actions matched in onStartCommand. The MSG and GCM actions both carry their JSON in the
     * notifictionsData extra. The download action carries game and notice fields as extras for
     * downApp.
     */
    public static final String NOTIFICATION_MSG_TYPE = "com.brivovia.gamemanager.msg";
    public static final String NOTIFICATION_GCM_TYPE = "com.brivovia.gamemanager.gcm";
    public static final String NOTIFICATION_APP_DOWNLOAD = "notification_app_download";

    //广播Action
    public static final String NOTIFICATION_PUSH_START_SERVICE_TYPE = "com.brivovia.gamemanager.notifications.push.start.service";
    /**
     * Action set on the repeating alarm's broadcast by getPendingIntent. When it arrives, the
     * service rechecks waiting notices and then fetches new ones from the server.
     */
    public static final String NOTIFICATION_PUSH_TYPE = "com.brivovia.gamemanager.notifications.push";
    /**
     * Same string as Intent.ACTION_PACKAGE_ADDED. When it reaches onStartCommand, the notification
     * whose id is the package name's hashCode is cancelled.
     */
    public static final String NOTIFICATION_SYS_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";

    /**
     * Action of the one-shot alarms set in setShowAlarm. ACTION_USER_PRESENT and the start-service
     * action are rewritten to this one, so unlocking the device or starting the service also runs
     * a show pass.
     */
    public static final String NOTIFICATION_TO_SHOW_TYPE = "com.brivovia.gamemanager.notifications.showNotification";
    /**
     * Broadcast action sent by sendLockScreenBroadcast, with the notice attached as the "data"
     * parcelable.
     */
    public static final String NOTIFICATION_TO_SHOW_SCREEN_LOCK = "com.brivovia.gamemanager.notifications.showScreenLock";

    /**
     * Asks the service to cancel and restart the repeating alarm, so that a changed interval
     * preference takes effect.
     */
    public static final String NOTIFICATION_RESET_INTERVAL = "com.brivovia.gamemanager.notifications.reset.interval";
    //NotificationsInfo Prefs
    public static final String NOTIFICATIONS_LASTTIME = "notifications_lasttime";
    /**
     * Extra keys put on the click intent in notifyObject, so the opened screen can tell which
     * notice, type and target led to it.
     */
    public static final String NOTIFICATIONS_ID = "notifications_id";
    public static final String NOTIFICATIONS_TYPE = "notifications_type";
    public static final String NOTIFICATIONS_TARGETLOCATION = "notifications_targert_location";

    /**
     * Status values stored with each notice. showNotify moves a notice between WAITSHOW, SHOWED
     * and EXPIRED. isScreenNotification accepts SHOWED, and accepts WAITSHOW only inside today's
     * window.
     */
    public static final int NOTIFICATIONS_STATUS_WAITSHOW = 0;
    public static final int NOTIFICATIONS_STATUS_SHOWED = 1;
    public static final int NOTIFICATIONS_STATUS_EXPIRED = 2;
    public static final int NOTIFICATIONS_STATUS_CLICKED = 3;
    public static final int NOTIFICATIONS_STATUS_LOCK_SCREEN_SHOWED = 4;

    /**
     * Values compared with NotificationsInfo.type. Only type 1 is tested in this class: in
     * notifyObject it selects the fixed notification id 1008613.
     */
    public static final int NOTIFICATIONS_SHOW_TYPE_1 = 1;
    public static final int NOTIFICATIONS_SHOW_TYPE_2 = 2;
    public static final int NOTIFICATIONS_SHOW_TYPE_3 = 3;
    public static final int NOTIFICATIONS_SHOW_TYPE_4 = 4;

    /**
     * Values of notify_type that select the layout branch in createNotification. Any value other
     * than 0, 1 or 2 falls into the last, big-picture branch.
     */
    public static final int NOTIFICATIONS_VIEW_TYPE_1 = 0;//普通
    public static final int NOTIFICATIONS_VIEW_TYPE_2 = 1;//图标
    public static final int NOTIFICATIONS_VIEW_TYPE_3 = 2;
    public static final int NOTIFICATIONS_VIEW_TYPE_4 = 3;//大图

    public static final String PREF_KEY_NOTIFICATION_PUSH_INTERVAL = "pre_key_notification_push_interval";
    public static final String PREF_KEY_NOTIFICATION_CONFIG_INTERVAL = "pre_key_notification_config_interval";
    public static final String PREF_KEY_NOTIFICATION_INTERVAL_LAST_CHANGED_TIME = "pre_key_notification_interval_last_changed_time";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final int DEAFULT_NOTIFICATION_CONFIG_INTERVAL = 24 * 60 * 60 * 1000;
    public static final String FROM_GCM = "from_gcm";
    public static final String KEY_FROM = "from";
    /**
     * Value of the request extra on both the click intents and the show-alarm intents.
     */
    public static final String INTENT_NOTIFICTIONS_JUMP_TO_PAGE = "notifictions_jump_to_page";
    /**
     * Value of the from extra that triggers the GCM registration check in onStartCommand.
     */
    public static final String VALUE_PROCESS = "linux_proc";
    /**
     * Preference key for the epoch millis of the last alarm restart caused by switching to Wi-Fi.
     * It drives the one-hour throttle.
     */
    private static final String NETSTATE_CHANGED_TIME = "netstate_changed_time";
    public static final String NOTIFICATION_GAMEINFO_LOADED = "com.brivovia.gamemanager.notifications.gameinfo.loaded";
    public static final String RUNNING_SERVICE_NAME = "com.brivovia.gamecenter.service.NotificationsPushService";
    public static final int SHARED_PREFERENCE_MODE = 4;
    /**
     * Number of attempts getNotifications makes. The loop decrements a local copy, so this field
     * keeps its value.
     */
    private int retryCount = 3;
    /**
     * Two ids that non-type-1 notifications take in turn. notifyObject takes the head and appends
     * it to the tail, so the third such notification replaces the first. The list belongs to the
     * instance and starts again at 1008611 when the service is recreated.
     */
    private List<Integer> notifyIdList = new ArrayList<Integer>(Arrays.asList (1008611, 1008612));
    /**
     * PendingIntent of the repeating alarm, kept so cancelAlarm can cancel it. cancelAlarm builds
     * an equal one if this is still null.
     */
    private PendingIntent alarmPi;
    private BrivoViaApplication mApp;
    private NotificationManager mNotifManager;
    private BrivoViaDAO mDao;
    private SharedPreferences mPref;
    /**
     * Network state seen at the previous connectivity broadcast. Only a change into Wi-Fi restarts
     * the alarm.
     */
    private NetworkState mLastNetWorkState;
    /**
     * Ten minutes in milliseconds (600,000). This is the width of the random window at the start
     * of each daily show period.
     */
    private static Integer SHOW_TIME_START_TEN_MIN = 1000 * 60 * 10;
    /**
     * Directory where DownloadBigPicTask stores prefetched big pictures and where
     * createNotification reads them back.
     */
    private String diskCachePath;
    /**
     * Copy of the pref_receive_notifications preference, refreshed on each start command with an
     * action. notifyObject returns early while it is false.
     */
    private boolean mReceiveNotifications = true;//上层设置参数
    private MyReceiver mReceiver = new MyReceiver();
    /**
     * Guards registerMyReceiver so the receiver is registered at most once per instance.
     */
    private boolean isRegisterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind. The service is driven through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mApp = (BrivoViaApplication) getApplication();
        mDao = mApp.getBrivoViaDAO();
        // Private preferences hold the receive flag, the init-time pair, the network throttle key
        // and the init version name. Other keys are read through Prefs.getSharedPreferences.
        mPref = getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mLastNetWorkState = NetworkUtil.getNetworkState(this);

        // The repeating fetch alarm is armed on every service creation. Its first trigger is the
        // current elapsed time, so a fetch broadcast fires right away.
        startAlarm(mApp.getApplicationContext());
        // Resolved once here. The prefetch task and the big-picture lookup both build file names
        // under this path.
        diskCachePath = BusinessUtil.getNoticationImageCacheDir(this).getAbsolutePath();
        // Registers at runtime for package-added and screen-off broadcasts. MyReceiver acts only
        // on ACTION_SCREEN_OFF.
        registerMyReceiver();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A START_STICKY restart with no pending command delivers a null intent. Such starts, and
        // intents without an action, do nothing here.
        if (intent != null && intent.getAction() != null) {
            // Read before the task is queued, so notifyObject inside the task sees the current
            // setting.
            mReceiveNotifications = mPref.getBoolean("pref_receive_notifications", true);

            // All handling is passed to TaskExecutor.executeTask. An exception from any branch is
            // caught and printed inside the task and never escapes onStartCommand.
            TaskExecutor.executeTask(new Runnable() {

                @Override
                public void run() {
                    try {
                        String action = intent.getAction();
                        LogUtils.d("===============================" + action);
                        // Unlock intents become show requests. They carry no notifictionsCode, so
                        // code 0 is looked up, and if the DAO returns nothing, every waiting
                        // notice is rechecked.
                        if (Intent.ACTION_USER_PRESENT.equals(action)) {
                            action = NOTIFICATION_TO_SHOW_TYPE;
                        }

                        Bundle bundle = intent.getExtras();
                        // Extras are checked for every action. A missing or empty from extra sends
                        // one pull-up stat; the process value sends another and also runs the GCM
                        // check below.
                        if (bundle != null) {
                            String from = bundle.getString(KEY_FROM);
                            if (TextUtils.isEmpty(from)) {
                                BrivoViaApplication.getInstance().addStat("00_pullup`self`1`");
                            } else if (VALUE_PROCESS.equalsIgnoreCase(from)) {
                                SharedPreferences mPrefs = Prefs.getSharedPreferences();
                                // Prefs may return null, in which case the GCM check is skipped.
                                if (null != mPrefs) {
                                    String hasGCM = mPrefs.getString("pref_key_has_gcm", null);
                                    // Registers with GCM again only when a GCM flag was stored at
                                    // some point and the registrar reports no current
                                    // registration.
                                    if (hasGCM != null && !GCMRegistrar.isRegistered(mApp)) {
                                        // Automatically registers application on startup.
                                        RegistrationTask registerTask = new RegistrationTask(mApp);
                                        registerTask.execute();
                                    }
                                }
                                BrivoViaApplication.getInstance().addStat("00_pullup`c`1`");
                            }
                        }

                        if (NOTIFICATION_PUSH_START_SERVICE_TYPE.equalsIgnoreCase(action)) {
                            action = NOTIFICATION_TO_SHOW_TYPE;
                        }
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                            NetworkState networkState = NetworkUtil.getNetworkState(mApp.getApplicationContext());
                            // Only a move into Wi-Fi from another state counts. Repeated Wi-Fi
                            // broadcasts find mLastNetWorkState already WIFI and change nothing.
                            if (networkState == NetworkState.WIFI && mLastNetWorkState != NetworkState.WIFI) {
                                Date today = new Date();
                                long nowTime = today.getTime();
                                long lastTime = mPref.getLong(NETSTATE_CHANGED_TIME, 0);

                                // At most one restart per hour (3,600,000 ms). With the stored
                                // time 30 minutes ago, the difference is 1,800,000 and nothing
                                // happens. With nothing stored, lastTime is 0 and any current time
                                // passes.
                                if ((nowTime - lastTime) > 60 * 60 * 1000) { // 一小时才过一次
                                    // Cancelling and then starting arms the repeating alarm again
                                    // from the current elapsed time, so a fetch broadcast fires
                                    // almost at once.
                                    cancelAlarm(mApp.getApplicationContext());
                                    Prefs.putObj(NETSTATE_CHANGED_TIME, nowTime);
                                    startAlarm(mApp.getApplicationContext());
                                }

                            }
                            // Updated on every connectivity broadcast, including those that did
                            // not restart the alarm.
                            mLastNetWorkState = networkState;


                        } else if (NOTIFICATION_PUSH_TYPE.equals(action)) {
                            LogUtils.d("action push_type");
                            // Waiting notices are checked against the clock before new ones are
                            // fetched. A notice whose time has come is therefore shown even when
                            // the fetch later fails.
                            getWaitShowNotificationsToShow();
                            getNotifications();
                        } else if (NOTIFICATION_GCM_TYPE.equals(action)) {
                            LogUtils.d("action gcm type->" + intent.getStringExtra("notifictionsData"));

                            String jsonResult = intent.getStringExtra("notifictionsData");
                            // Any parsing failure is swallowed inside ParseDataAndInstert.
                            ParseDataAndInstert(jsonResult);
                        } else if (NOTIFICATION_TO_SHOW_TYPE.equals(action)) {//显示推送通知
                            Integer code = intent.getIntExtra("notifictionsCode", 0);
                            intent.getLongExtra("notifictionsTime", 0);

                            // The code names the notice scheduled by setShowAlarm.
                            NotificationsInfo notificationsInfo = mDao.getNotificationsForShowByCode(code);
                            if (notificationsInfo != null) {
                                // The scheduled notice is posted directly; showNotify's window
                                // checks are not run again.
                                notificationsShowType(notificationsInfo);
                            } else {
                                getWaitShowNotificationsToShow();
                            }
                            // A fetch follows every show request, whichever branch above ran.
                            getNotifications();
                        } else if (NOTIFICATION_RESET_INTERVAL.equals(action)) {
                            cancelAlarm(mApp.getApplicationContext());
                            startAlarm(mApp.getApplicationContext());
                        } else if (NOTIFICATION_APP_DOWNLOAD.equals(action)) {
                            // Reads the game id and notice fields from the intent's extras, then
                            // starts a download.
                            downApp(intent);
                        } else if (NOTIFICATION_MSG_TYPE.equals(action)) {
                            String jsonResult = intent.getStringExtra("notifictionsData");
                            // The notifictionsData extra must be JSON text. A missing or malformed
                            // value makes this throw, the catch below absorbs it, and nothing is
                            // added.
                            addMsgNotification(new JSONObject(jsonResult));
                            LogUtils.v("msg:" + jsonResult);
                        } else if (NOTIFICATION_SYS_PACKAGE_ADDED.equals(action)) {
                            // dispatchPackageInstalled reads the package name from the intent
                            // data.
                            dispatchPackageInstalled(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // deliver a null intent, which the first check ignores.
        return START_STICKY;
    }
    
    /**
     * Handles a pushed payload. With type gcmmsg, or with no type at all, the noticelist is
     * reordered by msgId and stored with fromGCM true. With any other type the push only acts as a
     * wake-up that rechecks waiting notices. A missing total, or a total of 0, stores nothing.
     * Every exception, malformed JSON included, is swallowed here.
     */
    private void ParseDataAndInstert(String jsonResult) {
        if(!TextUtils.isEmpty(jsonResult)){
            try {
                JSONObject resultObject = new JSONObject(jsonResult);
                // Registration id appended to every stat line. It stays empty when Prefs returns
                // null.
                String gcmRegId = ""; 

                SharedPreferences mPrefs = Prefs.getSharedPreferences();
                if(null != mPrefs)
                    gcmRegId = mPrefs.getString("pref_key_gcm_id", "");

                if (resultObject.has("type")){
                    if( resultObject.getString("type").equalsIgnoreCase("gcmmsg")) {
                        BrivoViaApplication.getInstance()
                                .addStat("00_gcm_push``1`" + gcmRegId);

                        if (resultObject.has("total") && resultObject.getInt("total") != 0) {
                            JSONArray jsArray = resultObject.getJSONArray("noticelist");
                            // Pairwise pass over the list that swaps two entries when the msgId
                            // read at position i is greater than the one at j.
                            // JSONArray.put(index, value) replaces an entry in place, so the array
                            // is reordered without copying.
                            for (int i = 0; i < jsArray.length(); i++) {
                                int l = jsArray.getJSONObject(i).getInt("msgId");  //取出第i个元素
                                for (int j = i + 1; j < jsArray.length(); j++) {
                                    int nl = jsArray.getJSONObject(j).getInt("msgId"); //从i后的下一个元素开始比较
                                    if (l > nl) //注意，这里应该是>而不是<
                                    {
                                        JSONObject jObject = jsArray.getJSONObject(j);
                                        jsArray.put(j, jsArray.getJSONObject(i));
                                        jsArray.put(i, jObject);//交换他们的位置
                                    }
                                }
                            }
                            // Pushed notices are stored with fromGCM true, so their display and
                            // click stats are labelled gcm.
                            addNotificationsByJsArray(jsArray, true, gcmRegId);
                        }
                    } else {
                        BrivoViaApplication.getInstance()
                                .addStat("00_gcm_push``0`" + gcmRegId);
                        
                        BrivoViaApplication.getInstance()
                                .addStat("00_gcm_wakeup```" + gcmRegId);
                        // Wake-up pushes carry no list. They only recheck waiting notices against
                        // the clock.
                        getWaitShowNotificationsToShow();
                    }
                } else {
                    BrivoViaApplication.getInstance()
                            .addStat("00_gcm_push``1`" + gcmRegId);
                    if (resultObject.has("total") && resultObject.getInt("total") != 0) {
                        JSONArray jsArray = resultObject.getJSONArray("noticelist");
    
                        // Same msgId reordering as in the gcmmsg branch above.
                        for (int i = 0; i < jsArray.length(); i++) {
                            int l = jsArray.getJSONObject(i).getInt("msgId");  //取出第i个元素
                            for (int j = i + 1; j < jsArray.length(); j++) {
                                int nl = jsArray.getJSONObject(j).getInt("msgId"); //从i后的下一个元素开始比较
                                if (l > nl) //注意，这里应该是>而不是<
                                {
                                    JSONObject jObject = jsArray.getJSONObject(j);
                                    jsArray.put(j, jsArray.getJSONObject(i));
                                    jsArray.put(i, jObject);//交换他们的位置
                                }
                            }
                        }
                        addNotificationsByJsArray(jsArray, true, gcmRegId);
                    }
                }
            }catch(Exception e){

            }
        }
    }

    
     /**
     * 初始请求json
     *
     * @return
     */
    private JSONObject initBodyJsonObj(String applist) {
        // Builds the request body. The values of the installed-app object are collected into an
        // array, which is stored as a string, so the server receives JSON text nested inside a
        // string field. On a JSONException the partly filled object is returned rather than null.
        JSONObject bodyJson = new JSONObject();

        try {
            JSONObject applistJson = new JSONObject(applist);
            JSONArray jsonArray = new JSONArray();
            // Keys are dropped. Only the values reach the array, in the order the iterator gives
            // them.
            for (Iterator<?> iter = applistJson.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                jsonArray.put(applistJson.get(key));
            }

            bodyJson = new JSONObject();
            bodyJson.put("ucid", "");
            // Last startup time from preferences, or the current time when none is stored.
            bodyJson.put("lasttime", getStartupLastTime());
            bodyJson.put("applist", jsonArray.toString());
            bodyJson.put("netenv", NetworkUtil.getNetworkState(this).getName());

            String recommandSystemString = Util.getRecomSystemStr();
            // tags is sent only when the recommendation string is non-empty. getNotificationsPost
            // appends the same string to the URL.
            if (!TextUtils.isEmpty(recommandSystemString))
                bodyJson.put("tags", Util.getRecomSystemStr());

            long initTime = getInitTime();
            // 0 means there is no valid init time, and the field is left out.
            if (initTime != 0) {
                bodyJson.put("inittime", initTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bodyJson;
    }

    //有效init time
    private long getInitTime() {
        try {
            // Returns the stored init time only while the current time is before
            // pref_init_time_valida. With valida one second ahead it returns pref_init_time; once
            // that instant has passed it returns 0.
            long l = mPref.getLong("pref_init_time", 0);
            long validaTime = mPref.getLong("pref_init_time_valida", 0);
            Date today = new Date();
            long now = today.getTime();
            if (now < validaTime)
                return l;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    //获取所有通知
    private void getNotifications() {
        // Runs the fetch on a new low-priority thread with up to retryCount attempts. With count
        // starting at 3, --count >= 0 holds for 2, 1 and 0, which gives three calls. Each failure,
        // the last one included, is followed by a 5-second sleep.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                Thread.currentThread().setName("getNotificationsThread");

                int count = retryCount;

                for (; --count >= 0; ) {
                    boolean isSuccess = getNotificationsPost();
                    if (isSuccess) {
                        break;
                    } else {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * 请求数据并存入本地DB
     */
    private boolean getNotificationsPost() {
        // Returns true only when the server answered 200 with a non-empty body that parses as
        // JSON. A body with total 0 still counts as success, so no retry follows. Any exception, a
        // non-200 status included, makes it return false.
        boolean isSuccess = false;

        String applist = reloadAppList();
        if (applist != null) {
            JSONObject bodyJson = initBodyJsonObj(applist);
            InputStream is = null;
            try {
                // Request bytes are built as JSON text, then UTF-8, then gzip, then
                // BusinessUtil.m9Encode. Closing the gzip stream before toByteArray writes its
                // trailer, so the bytes are complete.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
                gzipOut.write(bodyJson.toString().getBytes("utf-8"));
                gzipOut.close();

                byte[] bytes = baos.toByteArray();
                bytes = BusinessUtil.m9Encode(bytes);

                // NetService.buildUrl supplies the base URL and its query string; the tags
                // parameter is added here when present.
                StringBuilder urlBuffer = NetService.buildUrl(this, "/tclient/getnoticelist.html");
                String recommandSystemString = Util.getRecomSystemStr();
                if (!TextUtils.isEmpty(recommandSystemString)) {
                    urlBuffer.append("&tags=").append(recommandSystemString);
                }
                LogUtils.e(urlBuffer.toString());
                HttpPost httpPost = new HttpPost(urlBuffer.toString());
                httpPost.setEntity(new ByteArrayEntity(bytes));

                HttpResponse response = HttpClientWrapper.getHttpClient().execute(httpPost);
                Date now = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String strTime = dateFormat.format(now);
                // The request stat, stamped with local yyyyMMddHHmmss time, is logged as soon as
                // the call returns and before the status is checked. Failed responses are
                // therefore counted too.
                mApp.addStat(String.format("00_msg_request`%s`%s`", strTime, mPref.getString("pref_init_version_name", "")));
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    is = entity.getContent();
                }
                // A non-200 status is turned into an exception. It leaves through the catch, the
                // method returns false, and the caller retries.
                if (response.getStatusLine().getStatusCode() != 200) {
                    String message = "Get notifications return HTTP code->" + response.getStatusLine().getStatusCode();
                    throw new Exception(message);
                }

                // The response body must be gzip data. GZIPInputStream throws on anything else,
                // and that attempt also ends as a failure.
                String result = NetService.readInputStreamAsString(new GZIPInputStream(is));
                LogUtils.e("Notification->" + result);
                if (result != null && !"".equals(result)) {
                    JSONObject resultObject = new JSONObject(result);
                    if (resultObject.has("total") && resultObject.getInt("total") != 0) {
                        JSONArray jsArray = resultObject.getJSONArray("noticelist");

                        for (int i = 0; i < jsArray.length(); i++) {
                            int l = jsArray.getJSONObject(i).getInt("msgId");  //取出第i个元素
                            for (int j = i + 1; j < jsArray.length(); j++) {
                                int nl = jsArray.getJSONObject(j).getInt("msgId"); //从i后的下一个元素开始比较
                                if (l > nl) //注意，这里应该是>而不是<
                                {
                                    JSONObject jObject = jsArray.getJSONObject(j);
                                    jsArray.put(j, jsArray.getJSONObject(i));
                                    jsArray.put(i, jObject);//交换他们的位置
                                }
                            }
                        }
                        // Fetched notices are stored with fromGCM false and an empty registration
                        // id.
                        addNotificationsByJsArray(jsArray, false, "");
                    }
                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Util.closeCloseable(is);
            }
        }
        return isSuccess;
    }
    
    public void addMsgNotification(JSONObject resultObject){   
        try{
            // Stores a notice list passed in an intent, the same way as fetched notices (fromGCM
            // false). Null input, a missing total or a total of 0 does nothing. Only JSONException
            // is caught here.
            if (resultObject != null && resultObject.has("total") && resultObject.getInt("total") != 0) {
                JSONArray jsArray = resultObject.getJSONArray("noticelist");

                for (int i = 0; i < jsArray.length(); i++) {
                    int l = jsArray.getJSONObject(i).getInt("msgId");  //取出第i个元素
                    for (int j = i + 1; j < jsArray.length(); j++) {
                        int nl = jsArray.getJSONObject(j).getInt("msgId"); //从i后的下一个元素开始比较
                        if (l > nl) //注意，这里应该是>而不是<
                        {
                            JSONObject jObject = jsArray.getJSONObject(j);
                            jsArray.put(j, jsArray.getJSONObject(i));
                            jsArray.put(i, jObject);//交换他们的位置
                        }
                    }
                }
                addNotificationsByJsArray(jsArray, false, "");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        
    }

    public void addNotificationsByJsArray(JSONArray jsonArray, boolean fromGCM, String gcmRegId) {
        // Turns each notice entry into a NotificationsInfo, sets its status through showNotify and
        // stores it. A new msgId is inserted. A known msgId with a changed title is scheduled
        // again and updated. A known msgId with the same title is not stored; it only sends a
        // wake-up stat and rechecks all waiting notices. The try wraps the whole loop, so a
        // malformed entry stops processing of that entry and of every later one, while earlier
        // entries stay stored.
        Date today = new Date();
        long now = today.getTime();

        // Every notice starts as waiting; showNotify replaces this status.
        int status = NOTIFICATIONS_STATUS_WAITSHOW;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                String iconUrl = "", iconbigUrl = "", icons = "", category = "";
                int btnShow = 0, hasdpk = 0;
                JSONObject obj = jsonArray.getJSONObject(i);
                // Required keys are msgId, typeId, title, summary, displayTime, targetLocation and
                // type. The getX calls throw when any of them is missing.
                int code = obj.getInt("msgId");
                int type = obj.getInt("typeId");
                String title = obj.getString("title");
                String content = obj.getString("summary");
                long showTime = obj.getLong("displayTime");
                String url = obj.getString("targetLocation");
                // Entries without a target are skipped before any download or DB work, since
                // notifyObject returns early on an empty URL.
                if (TextUtils.isEmpty(url)){
                    continue;
                }

                long validStart = (long) 0, validEnd = (long) 0;
                String showStart = "", showEnd = "";
                int notify_type = obj.getInt("type");
                // The validity window is read only when both validStartTime and validEndTime
                // exist, and then showStartTime and showEndTime are required too. Otherwise
                // valid_start stays 0 and showNotify falls back to displayTime.
                if (obj.has("validStartTime") && obj.has("validEndTime")) {
                    validStart = obj.getLong("validStartTime");
                    validEnd = obj.getLong("validEndTime");
                    showStart = obj.getString("showStartTime");
                    showEnd = obj.getString("showEndTime");
                }
                // style holds a JSON object encoded as a string. Its fields are optional and
                // default to empty or 0 through the opt methods.
                if (obj.has("style") && !TextUtils.isEmpty(obj.getString("style"))) {
                    JSONObject object = new JSONObject(obj.getString("style"));
                    iconUrl = object.optString("themepic");
                    iconbigUrl = object.optString("bgpic");
                    if (!TextUtils.isEmpty(iconbigUrl)) {
                        // The big picture is prefetched to disk at once, so the big-content branch
                        // of createNotification can use it without waiting on the network.
                        DownloadBigPicTask downloadBigPicTask = new DownloadBigPicTask();
                        downloadBigPicTask.setIconUrl(iconbigUrl);
                        TaskExecutor.executeTask(downloadBigPicTask);
                    }
                    icons = object.optString("recomgmicons");
                    btnShow = object.optInt("btnshow");
                    hasdpk = object.optInt("hasdpk");
                    category = object.optString("category");
                }


                // fromGCM is stored as 1 or 0. notifyObject and the stats later read it to choose
                // the gcm or msg labels.
                NotificationsInfo notificationsInfo = new NotificationsInfo(code, type, title,
                        content, showTime, url, status, validStart, validEnd,
                        showStart, showEnd, fromGCM ? 1 : 0, notify_type, iconUrl, iconbigUrl, icons, btnShow, hasdpk, category);

                // Duplicates are detected by msgId through the DAO.
                NotificationsInfo notificationsInfoOld = mDao.getNotificationsForShowByCode(code);
                if (notificationsInfoOld != null) {
                    // A changed title counts as a new version: the notice is scheduled again and
                    // its row updated.
                    if(false == notificationsInfo.title.equals(notificationsInfoOld.title)){
                        LogUtils.i(">>>>>>>>>>>notification:the same msgid, different title..." + "type:"+notificationsInfo.notify_type);
                        notificationsInfo = showNotify(notificationsInfo, now, today);
                        mDao.updateNotificationsStatus(notificationsInfo);
                    }else{
                        LogUtils.i(">>>>>>>>>>>notification:the same msgid, same title...");
                        BrivoViaApplication.getInstance()
                                .addStat("00_gcm_wakeup```" + gcmRegId);
                        // The notice is already known, so nothing is stored, but waiting notices
                        // are rechecked, once for each duplicate entry.
                        getWaitShowNotificationsToShow();
                    }
                } else {
                    LogUtils.i(">>>>>>>>>>>notification:new message...");
                    // showNotify runs before the insert, so a notice shown at once is inserted
                    // with status SHOWED.
                    notificationsInfo = showNotify(notificationsInfo, now, today);
                    mDao.insertNotifications(notificationsInfo);
                    // Valid-receive stats are labelled msg or gcm by origin; only the gcm label
                    // carries the registration id.
                    if(!fromGCM)
                        mApp.addStat("00_msg_receive_valid`" + notificationsInfo.code + "`" + notificationsInfo.type + "`");
                    else
                        mApp.addStat("00_gcm_receive_valid`" + notificationsInfo.code + "`" + notificationsInfo.type + "`" + gcmRegId);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private NotificationsInfo showNotify(NotificationsInfo notificationsInfo, long now, Date today) {
        // Decides whether a notice is shown now, scheduled through setShowAlarm or expired, and
        // returns it with the new status. With valid_start set, the current time must lie strictly
        // between valid_start and valid_end and, when both daily times are given, inside today's
        // show window. Without valid_start, displayTime decides: 0 shows at once, a past time
        // expires and a future time schedules an alarm. Any exception is caught and printed, and
        // the status is left as it was.
        try {
            if (notificationsInfo.valid_start != 0) {
                if (now > notificationsInfo.valid_start && now < notificationsInfo.valid_end) {
                    if (!notificationsInfo.show_start.equals("") && !notificationsInfo.show_end.equals("")) {
                        // Daily times are HH:mm:ss strings joined to today's date in the device's
                        // default time zone. show_start 09:00:00 becomes today at 09:00.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                        String nowDateStr = sdf.format(today);
                        sdf.parse(nowDateStr).getTime();

                        long todayShowStart = sdfServer.parse(sdf.format(today) + " " + notificationsInfo.show_start).getTime();
                        long todayShowEnd = sdfServer.parse(sdf.format(today) + " " + notificationsInfo.show_end).getTime();
                        // Inside the first ten minutes of the window, a random instant within them
                        // is drawn. With start 09:00 and now 09:04, a draw of 2 minutes (09:02)
                        // has passed, so the notice is shown. A draw of 7 minutes schedules it for
                        // 09:07.
                        if (now >= todayShowStart && now <= todayShowStart + SHOW_TIME_START_TEN_MIN) { //今天 第一次显示
                            long showTimeRandom = todayShowStart + getRandom(SHOW_TIME_START_TEN_MIN);
                            if (now > showTimeRandom) {
                                notificationsShowType(notificationsInfo);
                                notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
                            } else {
                                setShowAlarm(this, notificationsInfo, showTimeRandom);
                                notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
                            }
                        } else if (now > todayShowStart + SHOW_TIME_START_TEN_MIN && now < todayShowEnd) {//今天 第N次显示
                            notificationsShowType(notificationsInfo);
                            notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
                        } else if (now > todayShowEnd) { //第二天 第一次显示
                            long oneDayTime = 1000 * 60 * 60 * 24;
                            long nextDayShowStart = todayShowStart + oneDayTime;

                            if (nextDayShowStart < notificationsInfo.valid_end) {
                                Long nextDayShowValid = SHOW_TIME_START_TEN_MIN.longValue();
                                if (nextDayShowStart + SHOW_TIME_START_TEN_MIN > notificationsInfo.valid_end) {
                                    nextDayShowValid = notificationsInfo.valid_end - nextDayShowStart;
                                }
                                long showTimeRandom = nextDayShowStart + getRandom(nextDayShowValid.intValue());
                                setShowAlarm(this, notificationsInfo, showTimeRandom);
                                notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
                            } else {
                                notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
                            }
                        } else if (now < todayShowStart) { // 当天可显示
                            Long toDayShowValid = SHOW_TIME_START_TEN_MIN.longValue();
                            if (todayShowStart + SHOW_TIME_START_TEN_MIN > notificationsInfo.valid_end) {
                                toDayShowValid = notificationsInfo.valid_end - todayShowStart;
                            }
                            long showTimeRandom = todayShowStart + getRandom(toDayShowValid.intValue());
                            setShowAlarm(this, notificationsInfo, showTimeRandom);
                            notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
                        } else { //已过期
                            notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
                        }
                    } else {
                        // With a validity range but no daily times, the notice is shown as soon as
                        // the current time is inside the range.
                        notificationsShowType(notificationsInfo);
                        notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
                    }
                } else {
                    notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
                }
            } else {
                if (notificationsInfo.show_time != 0) {
                    // displayTime is an absolute epoch time in milliseconds; a time already past
                    // expires the notice instead of showing it late.
                    if (now > notificationsInfo.show_time) {
                        notificationsInfo.status = NOTIFICATIONS_STATUS_EXPIRED;
                    } else {
                        setShowAlarm(this, notificationsInfo, notificationsInfo.show_time);
                        notificationsInfo.status = NOTIFICATIONS_STATUS_WAITSHOW;
                    }
                } else {
                    notificationsShowType(notificationsInfo);
                    notificationsInfo.status = NOTIFICATIONS_STATUS_SHOWED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationsInfo;
    }

    private Integer getRandom(Integer intValue) {
        // Returns a uniform value in [0, intValue). nextInt with a bound never returns a negative
        // number, so Math.abs leaves the value unchanged. A null bound draws from [0,
        // Integer.MAX_VALUE). Random.nextInt throws IllegalArgumentException for a bound of zero
        // or less.
        Integer randomValue;
        Random random = new Random();
        if (intValue != null) {
            randomValue = Math.abs(random.nextInt(intValue));
        } else {
            randomValue = Math.abs(random.nextInt(Integer.MAX_VALUE));
        }
        return randomValue;
    }

    //根据显示类型显示通知
    public void notificationsShowType(NotificationsInfo notificationsInfo) {
        // The switch has only a default branch, so every type goes to notifyObject.
        switch (notificationsInfo.type) {
            default:
                notifyObject(notificationsInfo);
                break;
        }
    }

    public void notifyObject(NotificationsInfo notificationsInfo) {
        // Posts one notice. The URL prefix picks the activity or broadcast opened on click. The
        // PendingIntent is keyed per notice, while the visible slot is chosen separately.
        // Lock-screen handling and the custom layout follow, and then the DAO row is marked SHOWED
        // and a display stat is sent. Returns at once when notifications are switched off, the
        // notice is null or its URL is empty.
        if (!mReceiveNotifications || notificationsInfo == null || TextUtils.isEmpty(notificationsInfo.url)) {
            return;
        }
        // Per-notice request code and type suffix; code 5 gives 1008616. Each notice therefore
        // keeps its own click PendingIntent.
        int id = 1008611 + notificationsInfo.code;

        //提示栏点击后Intent
        int notifyId;
        boolean directDownload = false;
        // Default target when the URL matches none of the prefixes below, or matches the custom
        // scheme without a known keyword.
        Intent paddingIntent = new Intent(this, MainActivity.class);

        if (notificationsInfo.url != null && notificationsInfo.url.length() > 0) {
            // Store links open through OpenMarketActivity with the URL and the GCM origin flag.
            if (notificationsInfo.url.startsWith("market://")) {//外部应用
                paddingIntent = new Intent(this, OpenMarketActivity.class);
                paddingIntent.putExtra("url", notificationsInfo.url);
                paddingIntent.putExtra("fromgcm", notificationsInfo.fromGcm);
            } else if (notificationsInfo.url.startsWith("http://")) { //网站
                // The breadcrumb records where the click came from: msg or gcm, plus the notice
                // code.
                Bundle breadcrumb = new Bundle();
                String fromSource = "msg";
                if(notificationsInfo.fromGcm == 1)
                    fromSource = "gcm";
                breadcrumb.putString("from_primary", fromSource);
                breadcrumb.putString("from_secondary", String.valueOf(notificationsInfo.code));

                paddingIntent = new Intent(this, WebViewActivity.class);
                paddingIntent.putExtra("url", notificationsInfo.url);
                paddingIntent.putExtra("breadcrumb", breadcrumb);
            } else if (notificationsInfo.url.startsWith("9game://")) {
                // Keywords are tested in the order gameId, featureId, adapterdetail, so a URL
                // containing several takes the first match.
                if (notificationsInfo.url.contains("gameId")) {
                    //detail
                    String url = notificationsInfo.url;
                    // The id is whatever follows the last "=", so …//detail?gameId=123 gives 123.
                    // Integer.parseInt throws on a non-numeric tail, and the exception leaves
                    // notifyObject.
                    String gameId = url.substring(url.lastIndexOf("=") + 1, url.length());
                    String fromSource = "msg";
                    if(notificationsInfo.fromGcm == 1)
                        fromSource = "gcm";
                    
                    HashMap<String, String> statisticsMap = new HashMap<String, String>();
                    statisticsMap.put("primary", fromSource);
                    statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));
                    
                    // The host part lies between the last "//" and the last "?". For
                    // …//down?gameId=123 it is "down", which selects a direct-download broadcast
                    // instead of the detail page.
                    String urlDomain = url.substring(url.lastIndexOf("//")+2, url.lastIndexOf("?"));
                    LogUtils.v(url +" start:"+ urlDomain);
                    if(urlDomain.equals("down")){
                        directDownload = true;
                        paddingIntent = Util.createDirectDownloadIntent(this, Integer.parseInt(gameId), notificationsInfo);
                    }else{
                        paddingIntent = Util.creatAppDetailIntent(this, Integer.parseInt(gameId), statisticsMap);
                    }                    
                } else if (notificationsInfo.url.contains("featureId")) {
                    //专题
                    String url = notificationsInfo.url;
                    // The feature id is the text after the last "=" and is passed on as a string,
                    // without numeric parsing.
                    String featureId = url.substring(url.lastIndexOf("=") + 1, url.length());

                    HashMap<String, String> statisticsMap = new HashMap<String, String>();
                    String fromSource = "msg";
                    if(notificationsInfo.fromGcm == 1)
                        fromSource = "gcm";
                    statisticsMap.put("primary", fromSource);
                    statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));
                    paddingIntent = Util.createFeaturedDetailIntent(this, featureId, statisticsMap);
                } else if (notificationsInfo.url.contains("adapterdetail")) {
                    String url = notificationsInfo.url;
                    String gameId = url.substring(url.lastIndexOf("=") + 1, url.length());
                    String fromSource = "msg";
                    if(notificationsInfo.fromGcm == 1)
                        fromSource = "gcm";
                    HashMap<String, String> statisticsMap = new HashMap<String, String>();
                    statisticsMap.put("primary", fromSource);
                    statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));

                    // adapterdetail links open NotificationDirectActivity with the game id as a
                    // string.
                    paddingIntent = new Intent(this, NotificationDirectActivity.class);
                    paddingIntent.putExtra("statistics", statisticsMap);
                    paddingIntent.putExtra("gameid", gameId);
                }
            }
        }
        // NEW_TASK is required when an activity is started from outside an activity context, as it
        // is from a notification. SINGLE_TOP reuses an instance already on top.
        paddingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        paddingIntent.putExtra(NotificationsPushService.FROM_GCM, notificationsInfo.fromGcm);
        paddingIntent.putExtra("from_push_service", true);

        paddingIntent.putExtra("request", NotificationsPushService.INTENT_NOTIFICTIONS_JUMP_TO_PAGE);
        paddingIntent.putExtra(NOTIFICATIONS_TARGETLOCATION, notificationsInfo.url);
        paddingIntent.putExtra(NOTIFICATIONS_TYPE, notificationsInfo.type);
        paddingIntent.putExtra(NOTIFICATIONS_ID, notificationsInfo.code);
        // A per-notice type makes the intents of different notices differ under
        // Intent.filterEquals, so their PendingIntents do not share extras.
        paddingIntent.setType("NotificationsIn" + id);
        PendingIntent mOpenMainAppPendingIntent;

        // Type-1 notices always use slot 1008613, so each new one replaces the previous one. Other
        // types rotate through notifyIdList.
        if(notificationsInfo.type == NOTIFICATIONS_SHOW_TYPE_1){
            notifyId = 1008613;
        }else{
            notifyId = notifyIdList.get(0);
            notifyIdList.remove(0);
            notifyIdList.add(notifyId);
        }
            
        // Activity targets use the per-notice request code with FLAG_CANCEL_CURRENT, which
        // replaces any older PendingIntent for the same notice. Direct download is sent as a
        // broadcast keyed by the visible slot id with FLAG_UPDATE_CURRENT.
        if(!directDownload){
            mOpenMainAppPendingIntent = PendingIntent.getActivity(this, id, paddingIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        }else{
            mOpenMainAppPendingIntent = PendingIntent.getBroadcast(this, notifyId, paddingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            LogUtils.d("Get the broadcast object for directdownload...");
        }

        long when = System.currentTimeMillis();
        NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);
        mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
        mNotificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // The builder supplies only the small icon and the priority. Ticker, time, click action
        // and flags are then set on the Notification fields directly, and assigning flags leaves
        // auto-cancel as the only flag.
        Notification notif = mNotificationBuilder.build();
        notif.tickerText = notificationsInfo.title;
        notif.when = when;
        notif.contentIntent = mOpenMainAppPendingIntent;
        notif.flags = Notification.FLAG_AUTO_CANCEL;

        // The lock-screen broadcast is considered first. createNotification then posts the
        // notification, possibly several times as images load.
        createLockScreenMessageNotifer(notificationsInfo);
        createNotification(notificationsInfo, notif, notifyId);

        // Marks the row shown. For a brand-new notice, the row is written afterwards by the
        // caller's insert, with the same status.
        mDao.updateNotificationsStatus(notificationsInfo.code, NOTIFICATIONS_STATUS_SHOWED);
        String action = "00_msg_display";
        if(notificationsInfo.fromGcm == 1)
            action = "00_gcm_display";
        // The display stat is labelled gcm or msg by the notice's origin and carries its code and
        // type.
        mApp.addStat(action, String.valueOf(notificationsInfo.code), String.valueOf(notificationsInfo.type), "");

    }

    public void setShowAlarm(Context context, NotificationsInfo notificationsInfo, long showTime) {
        // Schedules a one-shot RTC_WAKEUP alarm at showTime (epoch millis) that broadcasts
        // NOTIFICATION_TO_SHOW_TYPE to NotificationsBroadcast with the notice code. The type
        // NotificationsIn plus the code makes each notice's PendingIntent distinct: scheduling the
        // same code again replaces its earlier alarm, and other notices keep theirs. With flags 0,
        // an existing PendingIntent is reused with the extras it was created with. The notice is
        // also offered to the lock screen.
        Intent intent = new Intent(context, NotificationsBroadcast.class);
        intent.setAction(NOTIFICATION_TO_SHOW_TYPE);
        intent.setClass(context, NotificationsBroadcast.class);
        intent.setType("NotificationsIn" + notificationsInfo.code);
        intent.putExtra("notifictionsCode", notificationsInfo.code);
        intent.putExtra("notifictionsTime", showTime);
        intent.putExtra("request", NotificationsPushService.INTENT_NOTIFICTIONS_JUMP_TO_PAGE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, showTime, sender);
        createLockScreenMessageNotifer(notificationsInfo);
    }
    
    public long getStartupLastTime() {
        // Falls back to the current time when no startup time is stored, so lasttime in the
        // request is never 0.
        long lastTime = Prefs.getSharedPreferences().getLong("pre_key_client_start_up_last_time", 0l);
        if (lastTime == 0)
            lastTime = new Date().getTime();
        return lastTime;
    }
    
    public String reloadAppList() {
        // JSON text of the installed-package object from PackageUtil; initBodyJsonObj keeps only
        // its values.
        PackageUtil packageUtil = new PackageUtil();
        JSONObject appList = packageUtil.getPackageList(this);
        return appList.toString();
    }

    public void getWaitShowNotificationsToShow() {
        // Runs showNotify again for every waiting notice from the DAO, using one shared timestamp,
        // and writes each result back. Each notice may be shown, scheduled again or expired.
        List<NotificationsInfo> list = mDao.getNotificationsForShow(NOTIFICATIONS_STATUS_WAITSHOW, null);
        if (list != null && list.size() > 0) {
            Date today = new Date();
            long now = today.getTime();
            for (NotificationsInfo notificationsInfo : list) {
                notificationsInfo = showNotify(notificationsInfo, now, today);
                mDao.updateNotificationsStatus(notificationsInfo);
            }
        }
    }

    public void startAlarm(Context context) {

        // Arms a repeating ELAPSED_REALTIME_WAKEUP alarm that fires NOTIFICATION_PUSH_TYPE. The
        // interval in milliseconds is the setting_notifications_time preference, or the
        // notifications_interval resource when unset. getPendingIntent returns an equal
        // PendingIntent each time, so calling this again replaces the earlier repeat instead of
        // adding a second one.
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        long firstime = SystemClock.elapsedRealtime();
        SharedPreferences sp = Prefs.getSharedPreferences();
        int interval = sp.getInt("setting_notifications_time", context.getResources().getInteger(R.integer.notifications_interval));

        alarmPi = getPendingIntent(context);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, interval, alarmPi);
        LogUtils.d("startAlarm interval == " + interval);
    }

    public void cancelAlarm(Context context) {
        // Cancels the repeating alarm. An equal PendingIntent from getPendingIntent matches under
        // filterEquals, so the cancel works even when alarmPi was never set in this instance.
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmPi = alarmPi == null ? getPendingIntent(context) : alarmPi;
        am.cancel(alarmPi);
        LogUtils.d("cancelAlarm");
    }

    public PendingIntent getPendingIntent(Context context) {
        // Request code 0 and flags 0 give the same PendingIntent on every call. It differs from
        // setShowAlarm's intents in action and type, so the two kinds of alarm do not replace each
        // other.
        Intent intent = new Intent(context, NotificationsBroadcast.class);
        intent.setAction(NotificationsPushService.NOTIFICATION_PUSH_TYPE);
        intent.setClass(context, NotificationsBroadcast.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }    

    private RemoteViews createBaseNotificationView(int layoutId, NotificationsInfo notificationsInfo) {
        // Sets the title and content text, the two views that every layout branch shares.
        RemoteViews contentView = new RemoteViews(getPackageName(), layoutId);
        contentView.setTextViewText(R.id.tvNotifTitle, notificationsInfo.title);
        contentView.setTextViewText(R.id.tvNotifText, notificationsInfo.content);

        return contentView;
    }
    
    @TargetApi(16)
    private boolean isActive(){
        // Returns whether the keyguard is showing: isKeyguardLocked from API 16,
        // inKeyguardRestrictedInputMode before that.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= 16) {
            return keyguardManager.isKeyguardLocked();
        } else {
            return keyguardManager.inKeyguardRestrictedInputMode();
        }
    }
    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private class MyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts on screen-off only while pre_key_screen_msg_close_count is below 5.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && Prefs.getSharedPreferences().getInt("pre_key_screen_msg_close_count", 0) < 5){
                final List<NotificationsInfo> list = BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForLockScreenShow();
                if(list != null && list.size() != 0){
                    // The send runs on the UI thread after 500 ms. The loop breaks after the first
                    // notice accepted by isScreenNotification, so at most one is broadcast per
                    // screen-off.
                    TaskExecutor.scheduleTaskOnUiThread(500, new Runnable() {
                        
                        @Override
                        public void run() {
                            for(NotificationsInfo notificationsInfo : list){
                                if(isScreenNotification(notificationsInfo)){
                                    sendLockScreenBroadcast(notificationsInfo);
                                    break;
                                }
                            }
                        }
                    });
                }  
            }
            
            
        }      
    }

    private void createLockScreenMessageNotifer(NotificationsInfo notificationsInfo){
        // Sends the lock-screen broadcast only when the notice is eligible, the close count is
        // below 5, the keyguard is showing and the stored show timestamp is 0 or more than five
        // minutes (300,000 ms) old. A timestamp four minutes old blocks it.
        if(isScreenNotification(notificationsInfo) && Prefs.getSharedPreferences().getInt("pre_key_screen_msg_close_count", 0) < 5){
            LogUtils.e("XXXXX>>>>>>>>>>>>>>>>>>>>>>>>>>createLockScreenMessageNotifer");
            if(isActive()){
                long time = Prefs.getSharedPreferences().getLong("pre_key_screen_msg_show_timestamp", 0);
                if(time == 0 || (System.currentTimeMillis() - time) > (5 * 60 * 1000)){
                    sendLockScreenBroadcast(notificationsInfo);
                }                
            }                
        }
    }
    
    private void sendLockScreenBroadcast(NotificationsInfo notificationsInfo) {
        // An implicit broadcast. NotificationsInfo travels as a Parcelable under the key data.
        Intent intent=new Intent(NOTIFICATION_TO_SHOW_SCREEN_LOCK);
        Bundle mBundle = new Bundle();
        mBundle.putParcelable("data", notificationsInfo);
        intent.putExtras(mBundle);
        sendBroadcast(intent);
    }
    
    private boolean isScreenNotification(NotificationsInfo notificationsInfo){
        // Lock-screen eligibility depends on status: SHOWED always qualifies, WAITSHOW only
        // strictly inside today's show window, and every other status never.
        if(notificationsInfo == null){
            return false;
        }

        switch (notificationsInfo.status) {
            case NOTIFICATIONS_STATUS_WAITSHOW: {//等待前台显示
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                Date today = new Date();
                try {
                    String nowDateStr = sdf.format(today);
                    sdf.parse(nowDateStr);

                    // An empty or malformed daily time makes parse throw ParseException, and the
                    // notice then counts as not eligible.
                    Date showDateStart = sdfServer.parse(sdf.format(today) + " " + notificationsInfo.show_start);
                    long todayShowStart = showDateStart.getTime();

                    Date showDateEnd = sdfServer.parse(sdf.format(today) + " " + notificationsInfo.show_end);
                    long todayShowEnd = showDateEnd.getTime();
                    
                    long current = System.currentTimeMillis();
                    if (todayShowStart < current && current< todayShowEnd) { // 显示时间限制
                          return true;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return false;
            }
            case NOTIFICATIONS_STATUS_CLICKED: {
                return false;
            }
            case NOTIFICATIONS_STATUS_EXPIRED: {
                return false;
            }
            case NOTIFICATIONS_STATUS_LOCK_SCREEN_SHOWED: {
                return false;
            }
            case NOTIFICATIONS_STATUS_SHOWED: {
                return true;
            }
            default:{
                return false;
            }
        }         
    }
    
    @SuppressLint("NewApi")
    private void createNotification(NotificationsInfo notificationsInfo, Notification notification, int notifyId) {
        // Fills the custom content view according to notify_type and posts under notifyId. Type 0
        // posts at once with the bundled app icon. Types 1 and 2 are posted only from image
        // callbacks, and type 2 also loads up to five recommended icons. Any other value uses the
        // big-picture layout when a big image URL exists and the API level is 16 or higher.
        if (notificationsInfo.notify_type == NOTIFICATIONS_VIEW_TYPE_1) {
            RemoteViews contentView = createBaseNotificationView(R.layout.custom_push_notification, notificationsInfo);
            // Time text is the current moment formatted by Util.formatTimeAmPm.
            contentView.setTextViewText(R.id.tvNotifTime, Util.formatTimeAmPm(new Date()));
            // Type 0 hides the small icon and uses a bundled drawable, so no network load is
            // needed.
            contentView.setViewVisibility(R.id.small_icon, View.GONE);
            contentView.setImageViewResource(R.id.notification_left_icon, R.drawable.icon);

            notification.contentView = contentView;
            mNotifManager.notify(notifyId, notification);
        } else if (notificationsInfo.notify_type == NOTIFICATIONS_VIEW_TYPE_2) {
            RemoteViews contentView = createBaseNotificationView(R.layout.custom_push_notification, notificationsInfo);
            contentView.setTextViewText(R.id.tvNotifTime, Util.formatTimeAmPm(new Date()));

            notification.contentView = contentView;
            loadNotificationImage(notificationsInfo.icon_url, contentView, R.id.notification_left_icon, notification, notifyId);
        } else if (notificationsInfo.notify_type == NOTIFICATIONS_VIEW_TYPE_3) {
            RemoteViews contentView = createBaseNotificationView(R.layout.custom_push_notification, notificationsInfo);
            contentView.setTextViewText(R.id.tvNotifTime, Util.formatTimeAmPm(new Date()));
            contentView.setViewVisibility(R.id.tvNotifText, View.GONE);
            contentView.setViewVisibility(R.id.notification_icons, View.VISIBLE);

            notification.contentView = contentView;
            // recomgmicons is a comma-separated list of icon URLs, and at most five are loaded,
            // one per slot; seven URLs load the first five. Each finished load posts the
            // notification again.
            String[] icons = notificationsInfo.icons.split(",");
            int count;
            if (icons.length > 5) {
                count = 5;
            } else {
                count = icons.length;
            }
            int[] resIds = new int[]{R.id.notification_icon1, R.id.notification_icon2,
                    R.id.notification_icon3, R.id.notification_icon4, R.id.notification_icon5};
            // Icon slots use the noticaticon_icons_size dimension as both maximum width and
            // height.
            int appSize = getResources().getDimensionPixelSize(R.dimen.noticaticon_icons_size);
            for (int i = 0; i < count; i++) {
                loadNotificationImage(icons[i], contentView, resIds[i], notification, notifyId, appSize, appSize);
            }
            loadNotificationImage(notificationsInfo.icon_url, contentView, R.id.notification_left_icon, notification, notifyId);
        } else {
            final RemoteViews smallViews = createBaseNotificationView(R.layout.custom_push_notification, notificationsInfo);
            smallViews.setTextViewText(R.id.tvNotifTime, Util.formatTimeAmPm(new Date()));

            notification.contentView = smallViews;
            // bigContentView needs API 16 (JELLY_BEAN), so older devices get only the small
            // layout.
            if (!TextUtils.isEmpty(notificationsInfo.icon_big_url)  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                final RemoteViews bigViews = createBaseNotificationView(R.layout.custom_push_notification2, notificationsInfo);
                bigViews.setViewVisibility(R.id.small_icon, View.VISIBLE);
                bigViews.setViewVisibility(R.id.notify_download, View.GONE);
                
                // The download button requires the URL to end in a numeric game id. For the custom
                // scheme the id is the text after the first "="; for http it is the text between
                // the first "-" and ".html", so …/game-77.html gives 77. Other forms leave gameId
                // empty, and Integer.valueOf throws.
                if (notificationsInfo.download_btn_show == 1) { //显示下载按钮
                    String gameId = "";
                    String url = notificationsInfo.url;
                    if (url.startsWith("9game://")) {
                        gameId = url.substring(url.indexOf("=") + 1, url.length());
                    } else if (url.startsWith("http://")) {
                        gameId = url.substring(url.indexOf("-") + 1, url.indexOf(".html"));
                    }
                    
                    
                    Intent intent = Util.createDirectDownloadIntent(this, Integer.valueOf(gameId), notificationsInfo);
                    intent.putExtra("notifyid", notifyId);
                    // Broadcast keyed by the visible slot id. notifyid is added so downApp can
                    // cancel this notification after the click.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    bigViews.setOnClickPendingIntent(R.id.notify_download, pendingIntent);
                    
                    bigViews.setViewVisibility(R.id.small_icon, View.GONE);
                    bigViews.setViewVisibility(R.id.notify_download, View.VISIBLE);
                    LogUtils.i("=======notification:show big content...");
                }

                // The big picture is decoded at screen width and at the height of the
                // noticaticon_max_hight dimension.
                int resWidth = Util.getScreenWidth(this);

                int resHight = getResources().getDimensionPixelSize(R.dimen.noticaticon_max_hight);
                // Same naming as in DownloadBigPicTask: the directory plus the URL's String
                // hashCode, without the .temp suffix, so only finished downloads are found.
                String imageFilePath = diskCachePath + File.separator + String.valueOf(notificationsInfo.icon_big_url.hashCode());
                Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromFileName(imageFilePath, resWidth, resHight);
                // No finished file is on disk, so the image is loaded through Volley on the UI
                // thread. Nothing is posted in this branch until a callback arrives.
                if (bitmap == null) {//无磁盘缓存
                    TaskExecutor.runTaskOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.i("=======notification:can not get the picture, reload picture...");
                                    VolleyImageLoaderUitl.getInstance(getApplication()).loadImageForCallback(notificationsInfo.icon_big_url,
                                            new ImageLoader.ImageListener() {

                                                @Override
                                                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                                                    LogUtils.v("=======notification:get the picture and show..." + b);
                                                    // The boolean is Volley's isImmediate flag. Only the
                                                    // later, non-immediate response is handled.
                                                    if (!b) {
                                                        if (imageContainer.getBitmap() != null) {
                                                            LogUtils.v("=======notification: get the bitmap...");
                                                            notification.bigContentView = bigViews;
                                                            bigViews.setImageViewBitmap(R.id.image_bg, imageContainer.getBitmap());
                                                            mNotifManager.notify(notifyId, notification);
                                                            
                                                        } else {
                                                            // Without a bitmap the big view is dropped. The
                                                            // notification is then posted by the left-icon load
                                                            // below.
                                                            notification.bigContentView = null;
                                                            LogUtils.e("bigContentView  respone null");
                                                        }
                                                        loadNotificationImage(notificationsInfo.icon_url, smallViews, R.id.notification_left_icon, notification, notifyId);
                                                    }

                                                }

                                                @Override
                                                public void onErrorResponse(VolleyError volleyError) {
                                                    notification.bigContentView = null;
                                                    LogUtils.e("bigContentView  Error null");
                                                    loadNotificationImage(notificationsInfo.icon_url, smallViews, R.id.notification_left_icon, notification, notifyId);
                                                }
                                            }, resWidth, resHight);
                                }
                            }
                    );
                } else { //有磁盘缓存
                    // With a cached picture, the notification is posted with the big view and the
                    // left-icon load then posts it again. The cache file is deleted after
                    // decoding, so each prefetched picture serves a single display.
                    notification.bigContentView = bigViews;
                    bigViews.setImageViewBitmap(R.id.image_bg, bitmap);
                    mNotifManager.notify(notifyId, notification);
                    loadNotificationImage(notificationsInfo.icon_url, smallViews, R.id.notification_left_icon, notification, notifyId);
                    File file = new File(imageFilePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

            } else {
                loadNotificationImage(notificationsInfo.icon_url, smallViews, R.id.notification_left_icon, notification, notifyId);
            }
        }
    }
    
    private void downApp(Intent intent) {
        // Handles a download click. It sends the click stat, removes the notification, waits for
        // the bound download service and then starts the download in a separate task.
        final int gameid = intent.getIntExtra("gameId", 0);
        final int hasdpk = intent.getIntExtra("hasdpk", 0);
        int notifyId = intent.getIntExtra("notifyid", 0);
        final int notifyCode = intent.getIntExtra("notifycode", 0);
        int fromgcm = intent.getIntExtra("fromgcm", 0);
        // The category score is recorded under score_pushservice_app_download before any other
        // step.
        RecommSysHelper.putCategoryScore(intent.getStringExtra("category"), "score_pushservice_app_download");
        int type = intent.getIntExtra("notifytype", 0);
        String fromSource = "msg";
        // A fromgcm value of 0 labels the stats msg; any other value labels them gcm.
        if(fromgcm == 0)
            fromSource = "msg";
        else
            fromSource = "gcm";
        BrivoViaApplication.getInstance().addStat(fromSource+"_click", String.valueOf(notifyCode),
                String.valueOf(type), "");
        mNotifManager.cancel(notifyId);

        if(gameid != 0) {
            final String statSource = fromSource;
            int i = 0;
            final BrivoViaApplication app = BrivoViaApplication.getInstance();
            try {
                // Polls for the bound download service every 200 ms. i runs from 0 to 5 with one
                // sleep each, and at i = 6 the method returns, so it gives up after about 1.2 s.
                // This wait blocks the task passed to TaskExecutor.executeTask from
                // onStartCommand.
                while (app.getBoundDownloadService() == null) {
                    if(i > 5){
                        return;
                    }
                    Thread.sleep(200);
                    i++;
                }

                TaskExecutor.executeTask(new Runnable() {

                    @Override
                    public void run() {
                        // hasdpk 1 fetches package info that may include OBB data. A null result,
                        // or a status other than 200, ends the task with no download and no stat.
                        if (hasdpk == 1){
                            NPK npk = NetService.getNPKGameInfo(getApplicationContext(),gameid);
                            if(npk == null || npk.getStatus()!= 200 )return;
                            
                            // Valid DPK data supplies the file sizes and the OBB list. Otherwise
                            // the APK fields are used with zero sizes and no OBB list.
                            if (npk.isDpkValid()) {
                                List<ObbRecord> obblist = Util.getObbListByNPK(npk);
                                app.getBoundDownloadService().startDownloadTask(npk.getName(),
                                        npk.getPackageName(),npk.getVersionName(),npk.getVersionCode(),
                                        npk.getApkDownloadUrl(), npk.getIconUrl(), npk.getSignature(), gameid,
                                        npk.getApkFileSize(),npk.getTotalFileSize(),obblist,false);   
                            } else {
                                app.getBoundDownloadService().startDownloadTask(npk.getName(),
                                        npk.getPackageName(),npk.getVersionName(),npk.getVersionCode(),
                                        npk.getApkDownloadUrl(), npk.getIconUrl(), npk.getSignature(),
                                        gameid, 0, 0,null,false);
                            }
                        } else {
                            // Without DPK the plain download info is used. Missing fields default
                            // to empty strings or 0 through the opt methods.
                            JSONObject json = NetService.getDownloadInfo(String.valueOf(gameid));
                            if(json == null)return;
                            String appName = json.optString("appName");
                            String pkg = json.optString("pkgName");
                            String versionName = json.optString("versionName");
                            int versionCode = json.optInt("versionCode");
                            String appUrl = json.optString("appUrl");
                            String iconUrl = json.optString("appIconUrl");
                            String sig = json.optString("sig");
                            app.getBoundDownloadService().startDownloadTask(appName, pkg, versionName,
                                    versionCode, appUrl,iconUrl, sig, gameid, 0, 0, null, false);
                        }
                        // Counted only when a download was started, since the earlier returns skip
                        // this line.
                        BrivoViaApplication.getInstance().addStat("btn_down",
                                statSource, String.valueOf(gameid), String.valueOf(notifyCode));

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }   
        }

    }

    /**
     * Prefetches one big picture into diskCachePath so createNotification can decode it from disk.
     * Failures are printed and leave no file under the final name.
     */
    private class DownloadBigPicTask implements Runnable {
        private String iconUrl;

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(iconUrl)) {
                HttpURLConnection urlConnection = null;
                URL url;
                BufferedOutputStream out = null;
                BufferedInputStream in = null;
                File file = null;
                try {
                    url = new URL(iconUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);

                    // Creates the cache directory on first use.
                    File dir = new File(diskCachePath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The file is named by the String hashCode of the URL. It is written as ".temp" and renamed
                    // only after the whole body is copied, so a partial download never appears
                    // under the final name.
                    String fileName = diskCachePath + File.separator + String.valueOf(iconUrl.hashCode());
                    file = new File(fileName + ".temp");
                    out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
                    int b;
                    // Copies one byte per read call. The 8 KB buffers on both streams batch the
                    // actual socket and disk access.
                    while ((b = in.read()) != -1) {
                        out.write(b);
                    }
                    file.renameTo(new File(fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A file still named .temp at this point means the copy or the rename did not
                    // finish, so it is removed. After a successful rename the .temp path no longer
                    // exists and nothing is deleted.
                    if (file != null && file.exists() && file.getName().endsWith(".temp")){
                        file.delete();
                    }
                }
            }
        }
    }

    private void loadNotificationImage(String url, RemoteViews contentView, int imageId, Notification notification, int notifyId){
        // The default target size is the platform app_icon_size dimension, used for left icons.
        int defaultSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        loadNotificationImage(url, contentView, imageId, notification, notifyId, defaultSize, defaultSize);
    }

    /**
     * Posts a notification again after an image load. On success the bitmap is set into the
     * RemoteViews first. On error the notification is posted without it, so it still appears.
     */
    private class MyImageListener implements ImageLoader.ImageListener{

        private RemoteViews remoteView;
        private int notificationId;
        private int resId;
        private Notification notification;

        private MyImageListener(RemoteViews remoteView, int notificationId, int resId, Notification notification){
            this.remoteView = remoteView;
            this.notificationId = notificationId;
            this.resId = resId;
            this.notification = notification;
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
            if (imageContainer.getBitmap() != null){
                remoteView.setImageViewBitmap(resId, imageContainer.getBitmap());
            }
            // The notification is cancelled and posted again under the same id, carrying the
            // updated RemoteViews.
            mNotifManager.cancel(notificationId);
            mNotifManager.notify(notificationId, notification);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mNotifManager.cancel(notificationId);
            mNotifManager.notify(notificationId, notification);
        }
    }

    private void loadNotificationImage(String url, RemoteViews contentView, int imageId, Notification notification, int notifyId, int maxWidth, int maxHeight){
        // The listener captures the view, the slot id and the notification, so its callback posts
        // the right one again. The load itself is started through runTaskOnUiThread.
        final MyImageListener listener = new MyImageListener(contentView, notifyId, imageId, notification);
        TaskExecutor.runTaskOnUiThread(new Runnable(){

            @Override
            public void run() {
                VolleyImageLoaderUitl.getInstance(getApplication()).loadImageForCallback(url, listener, maxWidth, maxHeight);
            }
        });

    }

    //处理系统安装事件
    private void dispatchPackageInstalled(Intent intent) {
        // The package name is the scheme-specific part of the package URI, and its String hashCode
        // is the notification id cancelled. An intent without data throws here, and the throw is
        // caught in onStartCommand.
        Uri uri = intent.getData();
        String pkgName = uri.getSchemeSpecificPart();
        int notificationId = pkgName.hashCode();
        mNotifManager.cancel(notificationId);
    }

    private void registerMyReceiver(){
        if(!isRegisterReceiver){
            // Screen-off broadcasts can only be received by a receiver registered at runtime,
            // which is why this filter is registered in code.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mReceiver, filter);
            isRegisterReceiver = true;
        }
    }
}
