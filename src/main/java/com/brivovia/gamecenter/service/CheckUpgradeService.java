/*
 * Runs upgrade checks and upgrade downloads for this app, one queued intent at a time, on the
 * IntentService worker thread. startCheck and startDownload build intents, and each intent's
 * action selects the path taken in onHandleIntent. A check sends the installed version and device
 * details to NetService and reports one of the CODE_ values through an optional Messenger. A
 * download either opens the Play Store listing or asks Api for the app's details, and a one-shot
 * callback passes those details to the bound DownloadService. onCreate sets up the preferences,
 * Api and notification fields that both paths use.
 */
package com.brivovia.gamecenter.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.AppDetailsBaseInfo;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

/**
 * 提供给外界检查升级的方法
 */
public class CheckUpgradeService extends IntentService {
    /**
     * Action that makes onHandleIntent run checkNewVersion with the "callback" and "model" extras.
     */
    public static final String ACTION_CHECK_UPGRADE = "com.brivovia.gamecenter.service.ACTION_CHECK_UPGRADE";

    /**
     * Action that makes onHandleIntent run downloadNewApk with the "url" and "gameId" extras; an
     * empty url is ignored.
     */
    public static final String ACTION_DOWNLOAD_UPGRADE = "com.brivovia.gamecenter.service.ACTION_DOWNLOAD_UPGRADE";

    /**
     * 检测失败
     */
    public static final int CODE_FAILED = 1;

    /**
     * 有新版本
     */
    public static final int CODE_HAS_NEW_VERSION = 2;

    /**
     * 没有新版本
     */
    public static final int CODE_NO_NEW_VERSION = 3;

    /**
     * 不需要检测升级（距上次检测不足一天）
     */
    public static final int CODE_NO_NEED_CHECK = 4;

    /**
     * Together with NOTIFICATION_ID, this tag identifies the single download notification that
     * publishProgress posts and onDownloadSucceed cancels.
     */
    private static final String NOTIFICATION_TAG = CheckUpgradeService.class.getSimpleName();

    private static final int NOTIFICATION_ID = 100;

    private NotificationManager mNM;

    /**
     * Built lazily by the first publishProgress call and reused afterwards, so each later update
     * changes the same notification.
     */
    private Notification mNotification;

    private PendingIntent mContentIntent;

    private SharedPreferences mPref;

    private Api mApi;

    /**
     * Game id of the latest download request, set by downloadNewApk before the details lookup and
     * passed to the download task when the callback fires.
     */
    private int clientId;

    /**
     * Mode taken from the last check intent, defaulting to 1; only mode 2 applies the one-day
     * throttle, and the mode is echoed back in every result.
     */
    private Integer mCheckModel = 1;

    /**
     * One-shot listener: it queues a download only for details that describe this very package,
     * and it unregisters itself on every path so each download request registers anew.
     */
    private Api.OnGetAppBaseInfoCallback onGetAppBaseInfoCallback = new Api.OnGetAppBaseInfoCallback() {

        @Override
        public void onGetAppBaseInfo(int errorCode, AppDetailsBaseInfo appDetailsBaseInfo) {

            String packageName = getPackageName();
            // Null details, or details for any other app id, skip the download and only
            // unregister.
            if (appDetailsBaseInfo != null && appDetailsBaseInfo.getAppId().equals(packageName)) {
                // Without a bound DownloadService nothing can be queued, so the request is
                // dropped.
                DownloadService downloadService = BrivoViaApplication.getInstance().getBoundDownloadService();
                if (downloadService == null) {
                    mApi.unregisterOnGetAppBaseInfoCallback(onGetAppBaseInfoCallback);
                    return;
                }
                // Queues the apk with the name, version, url, icon, signature and size from the
                // details, tagged with the clientId recorded by downloadNewApk.
                downloadService.startDownloadTask(appDetailsBaseInfo.getAppName(), packageName, appDetailsBaseInfo
                        .getVersionName(), appDetailsBaseInfo.getVersionCode(), appDetailsBaseInfo.getApkUrl(),
                        appDetailsBaseInfo.getIconUrl(), appDetailsBaseInfo.getSignature(), clientId, appDetailsBaseInfo
                                .getPackageSize(), 0l, null, false);
            }
            mApi.unregisterOnGetAppBaseInfoCallback(onGetAppBaseInfoCallback);
        }
    };

    public CheckUpgradeService() {
        // The name is given to the IntentService worker thread.
        super("CheckUpgradeService");
    }

    /**
     * The messenger is optional: without it the check still runs and stores its timestamp but no
     * result reaches anyone. Passing model 2 skips the check when the stored timestamp is less
     * than 24 hours old.
     */
    public static void startCheck(Context context, Messenger messenger, int model) {
        Intent intent = new Intent(context, CheckUpgradeService.class);
        intent.setAction(ACTION_CHECK_UPGRADE);
        if (messenger != null) {
            intent.putExtra("callback", messenger);
        }
        intent.putExtra("model", model);
        context.startService(intent);
    }

    public static void startDownload(Context context, String url, int gameId) {
        Intent intent = new Intent(context, CheckUpgradeService.class);
        intent.setAction(ACTION_DOWNLOAD_UPGRADE);
        intent.putExtra("url", url);
        intent.putExtra("gameId", gameId);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        // The MainActivity intent becomes the tap target of the download notification.
        mContentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        mPref = Prefs.getSharedPreferences();
        // Uses the application's custom user agent; this one Api serves every download request
        // handled by this service instance.
        mApi = new Api(this, BrivoViaApplication.getInstance().getCustomUA());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service restarted after its process died can be handed a null intent.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_CHECK_UPGRADE.equals(action)) {
            Messenger messenger = intent.getParcelableExtra("callback");
            // A missing model extra falls back to 1, which means no throttle.
            mCheckModel = intent.getIntExtra("model", 1);
            checkNewVersion(messenger);
        } else if (ACTION_DOWNLOAD_UPGRADE.equals(action)) {
            String apkUrl = intent.getStringExtra("url");
            int id = intent.getIntExtra("gameId", 0);
            if (!TextUtils.isEmpty(apkUrl)) {
                downloadNewApk(apkUrl, id);
            }
        }
    }

    /**
     * Throttle example: with a timestamp stored at time T, a mode-2 check at T+23h finds T+24h
     * still ahead and replies CODE_NO_NEED_CHECK; at T+25h it goes ahead. A stored 0 (never saved)
     * always goes ahead.
     */
    private void checkNewVersion(Messenger messenger) {
        if (mCheckModel == 2) {
            // 如果上次检测的时间戳距今不足一天，则不再检测更新
            long lastRejectTimetamp = mPref.getLong("pref_last_reject_upgrade_timestamp", 0l);
            // 86,400,000 ms.
            final long twentyFourHours = 3600 * 24 * 1000;
            if (lastRejectTimetamp != 0 && (lastRejectTimetamp + twentyFourHours) > System.currentTimeMillis()) {
                sendResultSafely(messenger, CODE_NO_NEED_CHECK, mCheckModel);
                return;
            }

        }
        // After any successful reply, with or without a new version, the current time is stored,
        // so a mode-2 check within the next 24 hours is skipped; an exception skips the store.
        try {
            String versionName = Util.getVersionName(this);
            int versionCode = Util.getVersionCode(this);
            String imei = Util.getAppUUID(this);
            String channel = BusinessUtil.getChannelId(this);

            // A non-empty JSON reply means a newer version exists; an empty or null reply means
            // none.
            JSONObject json = NetService.checkNewVersion(versionName, imei, channel, Build.VERSION.SDK, versionCode,
                    new HttpGet());

            // A missing key makes its JSONObject getter throw, which ends in the catch below and
            // reports CODE_FAILED.
            if (json != null && json.length() > 0) { // 有新版本，返回json数据
                int newvCode = json.getInt("versionCode");
                String newvName = json.getString("versionName");
                String desc = json.getString("description");
                String appUrl = json.getString("appUrl");
                boolean force = json.getBoolean("force");
                int gameId = json.getInt("gameId");
                Bundle data = new Bundle();
                data.putInt("versionCode", newvCode);
                data.putString("versionName", newvName);
                data.putString("desc", desc);
                // The server's "appUrl" reaches the caller under the key "apk_url".
                data.putString("apk_url", appUrl);
                data.putBoolean("force", force);
                data.putInt("model", mCheckModel);
                data.putInt("gameId", gameId);
                if (messenger != null) {
                    sendResultSafely(messenger, CODE_HAS_NEW_VERSION, data);
                }
            } else {
                if (messenger != null) {
                    sendResultSafely(messenger, CODE_NO_NEW_VERSION, mCheckModel);
                }

            }
            // 保存上次提醒升级的时间戳
            Prefs.putObj("pref_last_reject_upgrade_timestamp", System.currentTimeMillis());

        } catch (Exception e) {
            e.printStackTrace();
            if (messenger != null) {
                sendResultSafely(messenger, CODE_FAILED, mCheckModel);
            }
        }
    }

    private void downloadNewApk(String apkUrl, int gameId) {
        // The prefix test ignores case. The given url is not opened; the Play Store listing for
        // this package is opened instead.
        if (apkUrl.toLowerCase().startsWith("market://")) {
            String url = "market://details?id=" + getPackageName();
            try {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Limiting the intent to the Play Store package makes startActivity throw
                // ActivityNotFoundException where it is absent, and the catch turns that into a
                // toast. FLAG_ACTIVITY_NEW_TASK is needed because a Service starts the activity.
                it.setPackage("com.android.vending");
                startActivity(it);
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, R.string.no_googleplay);
            }
        } else {
            // A non-market url is never fetched directly; only the details lookup by a positive
            // gameId leads to a download.
            if (gameId > 0) {
                clientId = gameId;
                // The callback is registered before the request so it is in place when the details
                // arrive.
                mApi.registerOnGetAppBaseInfoCallback(onGetAppBaseInfoCallback);
                mApi.getAppBaseInfo(this, gameId);
            }

        }
    }

    private void onDownloadSucceed(File savedApkFile) {
        mNM.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
        Util.startInstall(this, savedApkFile.getAbsolutePath());
    }

    private void onDownloadFailed() {
        if (mNotification != null) {
            // Switches the notification from ongoing to auto-cancel and replaces its text with a
            // failure message.
            mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotification.setLatestEventInfo(this, "Upgrade BrivoVia Client", "Download BrivoVia Client failed!",
                    mContentIntent);
        }
    }

    /**
     * Each call posts under the same tag and id, so it replaces the previous notification.
     * Example: tmp 512000 and totallen 2048000 give 100*512000/2048000 = 25, shown as "25%".
     * Multiplying first keeps integer precision. When totallen is 0 or less, the raw count is
     * shown as "512000B".
     */
    private void publishProgress(long tmp, long totallen) {
        if (mNotification == null) {
            mNotification = new Notification();
            mNotification.icon = R.drawable.notification_icon;
            mNotification.tickerText = "Start downloading";
            mNotification.contentIntent = mContentIntent;
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        if (totallen > 0) {
            mNotification.setLatestEventInfo(this, "Upgrade BrivoVia Client", (100 * tmp / totallen) + "%",
                    mContentIntent);
        } else {
            mNotification.setLatestEventInfo(this, "Upgrade BrivoVia Client", tmp + "B", mContentIntent);
        }
        mNM.notify(NOTIFICATION_TAG, NOTIFICATION_ID, mNotification);
    }

    /**
     * Any exception from sending, such as a RemoteException when the receiving side is gone, is
     * printed and dropped, so a check never fails because of its reply.
     */
    private void sendResultSafely(Messenger messenger, int what, Object obj) {
        try {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            messenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
