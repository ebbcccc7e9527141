/*
 * Shows a pushed notification as a card above the lock screen, switching the display on, and acts
 * on the user's choice. init reads the NotificationsInfo from the launching intent and has
 * showMessage build one of two card layouts. It then marks the notification as shown in the
 * database and stores a timestamp; onNewIntent repeats this for each new notification. onClick
 * closes the card, starts a download through downloadApp, or dismisses the keyguard and has
 * switchToMainActivity turn the notification url into a target screen. The gameId field is parsed
 * from the url by showMessage or by switchToMainActivity, and downloadApp requests package details
 * for that id from the server.
 */
package com.brivovia.gamecenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.RoundedImageView;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;

import org.json.JSONObject;

public class AlarmHandlerActivity extends Activity implements View.OnClickListener {

    /**
     * Set by init from the "data" extra. It stays null when the intent lacks that extra, and no
     * card is built then.
     */
    private NotificationsInfo mNotificationsInfo = null;

    private LinearLayout mMsgContent;
    /**
     * Game id taken from the text after the last '=' of the notification url. It is 0 until
     * showMessage or the download branch of switchToMainActivity parses one.
     */
    private int gameId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two flags let the window appear above the lock screen and switch the display on,
        // so the card is visible without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.screen_meg_page);

        init(getIntent());
    }

    /**
     * Reads the notification from the intent and shows it. onNewIntent also calls it, so a new
     * notification replaces the card in the same instance. The database status and the timestamp
     * are written only when a notification was found, but the screen-lock stat is recorded on
     * every call.
     */
    private void init(Intent intent) {
        mMsgContent = (LinearLayout) findViewById(R.id.llMsgContent);
        if (intent != null) {

            mNotificationsInfo = intent.getParcelableExtra("data");
            if (mNotificationsInfo != null) {
                showMessage();

                BrivoViaApplication application = BrivoViaApplication.getInstance();
                BrivoViaDAO mDao = application.getBrivoViaDAO();
                // Setting the lock-screen-shown status records that this notification has been
                // displayed on this card.
                mDao.updateNotificationsStatus(mNotificationsInfo.code, NotificationsPushService.NOTIFICATIONS_STATUS_LOCK_SCREEN_SHOWED);

                // The time of the latest display is kept in preferences under this key.
                Prefs.putObj("pre_key_screen_msg_show_timestamp", System.currentTimeMillis());
            }
        }

        BrivoViaApplication.getInstance().addStat("00_screen_lock```");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.ibClose: {
            // Counts closes in a row. Each close adds one, opening the notification through the
            // default branch resets the count to 0, and installing leaves it unchanged. For
            // example, a stored 3 becomes 4.
            int count = Prefs.getSharedPreferences().getInt("pre_key_screen_msg_close_count",
                    0);
            Prefs.putObj("pre_key_screen_msg_close_count", count + 1);

            // finish only schedules the teardown, so the stat calls after it still run.
            finish();

            if (mNotificationsInfo.fromGcm == 1) {
                BrivoViaApplication.getInstance().addStat("00_gcm_close_popup```");
            } else {
                BrivoViaApplication.getInstance().addStat("00_msg_close_popup```");
            }
        }
            break;

        case R.id.btnInstall:
            downloadApp();
            finish();
            break;

        default: {
            Prefs.putObj("pre_key_screen_msg_close_count", 0);
            // The keyguard-dismiss flag is added first, and the switch to the target screen is
            // posted to the UI thread 200 ms later.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            TaskExecutor.scheduleTaskOnUiThread(200, new Runnable() {

                @Override
                public void run() {
                    switchToMainActivity(mNotificationsInfo);
                    BrivoViaApplication.getInstance().addStat("00_screen_lock_click```");
                }
            });
        }
            break;
        }
    }

    /**
     * Records two download stats, then on a background thread asks the server for the package
     * details of gameId and hands them to the bound download service. The "gcm" or "msg" stat
     * prefix follows the notification's fromGcm flag.
     */
    private void downloadApp() {

        String msg = "msg";
        if (mNotificationsInfo.fromGcm == 1) {
            msg = "gcm";
        }
        BrivoViaApplication.getInstance().addStat("btn_down", msg + "_p", String.valueOf(gameId),
                String.valueOf(mNotificationsInfo.code));
        BrivoViaApplication.getInstance().addStat(msg + "_click",
                String.valueOf(mNotificationsInfo.code), String.valueOf(mNotificationsInfo.type),
                "1");

        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                BrivoViaApplication application = BrivoViaApplication.getInstance();
                // Polls for the download service with i counting from 0. The loop sleeps 200 ms up
                // to six times (i = 0..5). If the seventh check still finds no service, it returns
                // without downloading, after about 1.2 s in all.
                int i = 0;
                try {
                    // wait for the download service to be bound
                    while (application.getBoundDownloadService() == null) {
                        if (i > 5) {
                            return;
                        }
                        Thread.sleep(200);
                        i++;
                    }
                    // API 接口
                    JSONObject detailJosn = NetService.getDownloadInfo(String.valueOf(gameId));

                    // 设置下载
                    if (detailJosn != null) {
                        // Missing keys come back as empty strings or 0 instead of throwing, so a
                        // partial response is still passed on to startDownloadTask.
                        String appName = detailJosn.optString("appName");
                        String pkg = detailJosn.optString("pkgName");
                        String versionName = detailJosn.optString("versionName");
                        int versionCode = detailJosn.optInt("versionCode");
                        String appUrl = detailJosn.optString("appUrl");
                        String iconUrl = detailJosn.optString("appIconUrl");
                        String sig = detailJosn.optString("sig");

                        application.getBoundDownloadService().startDownloadTask(appName, pkg,
                                versionName, versionCode, appUrl, iconUrl, sig, gameId, 0, 0, null,
                                false);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void switchToMainActivity(NotificationsInfo notificationsInfo) {
        if (notificationsInfo != null && !TextUtils.isEmpty(notificationsInfo.url)) {
            try {
                // This id is offset by the notification code and gives each notification its own
                // intent type further down.
                int id = 1008611 + notificationsInfo.code;
                Intent paddingIntent = new Intent(this, MainActivity.class);
                if (notificationsInfo.url != null && notificationsInfo.url.length() > 0) {

                    if (notificationsInfo.url.startsWith("market://")) {
                        paddingIntent = new Intent(this, OpenMarketActivity.class);
                        paddingIntent.putExtra("url", notificationsInfo.url);
                        paddingIntent.putExtra("fromgcm", notificationsInfo.fromGcm);
                    } else if (notificationsInfo.url.startsWith("http://")) {
                        Bundle breadcrumb = new Bundle();

                        String fromPrimary = "msg_p";
                        if (notificationsInfo.fromGcm == 1) {
                            fromPrimary = "gcm_p";

                        }
                        breadcrumb.putString("from_primary", fromPrimary);
                        breadcrumb.putString("from_secondary", String.valueOf(notificationsInfo.code));
                        paddingIntent = new Intent(this, WebViewActivity.class);
                        paddingIntent.putExtra("url", notificationsInfo.url);
                        paddingIntent.putExtra("breadcrumb", breadcrumb);
                    } else if (notificationsInfo.url.startsWith("9game://")) {
                        if (notificationsInfo.url.contains("gameId")) {
                            String url = notificationsInfo.url;
                            // The id is whatever follows the last '=', so the url must end with
                            // the id value.
                            String gameId = url.substring(url.lastIndexOf("=") + 1, url.length());

                            String fromPrimary = "msg_p";
                            if (notificationsInfo.fromGcm == 1) {
                                fromPrimary = "gcm_p";

                            }
                            HashMap<String, String> statisticsMap = new HashMap<String, String>();
                            statisticsMap.put("primary", fromPrimary);
                            statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));
                            String urlDomain = url.substring(url.lastIndexOf("//") + 2, url.lastIndexOf("?"));
                            LogUtils.v(url + " start:" + urlDomain);
                            if (urlDomain.equals("down")) {
                                // Stored in the field so that downloadApp, called below when the
                                // "download" extra is set, requests this game.
                                this.gameId = Integer.parseInt(gameId);
                                paddingIntent = Util.createDirectDownloadIntent(this, Integer.parseInt(gameId), notificationsInfo);
                                paddingIntent.putExtra("download", true);
                            } else {
                                paddingIntent = Util.creatAppDetailIntent(this, Integer.parseInt(gameId), statisticsMap);
                                paddingIntent.putExtra("gameid", Integer.parseInt(gameId));
                            }
                        } else if (notificationsInfo.url.contains("featureId")) {

                            String url = notificationsInfo.url;

                            // Same parsing as for games: the feature id is the text after the last
                            // '='.
                            String featureId = url.substring(url.lastIndexOf("=") + 1, url.length());

                            HashMap<String, String> statisticsMap = new HashMap<String, String>();

                            String fromPrimary = "msg_p";
                            if (notificationsInfo.fromGcm == 1) {
                                fromPrimary = "gcm_p";

                            }
                            statisticsMap.put("primary", fromPrimary);
                            statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));
                            paddingIntent = Util.createFeaturedDetailIntent(this, featureId, statisticsMap);

                        } else if (notificationsInfo.url.contains("adapterdetail")) {
                            String url = notificationsInfo.url;
                            // Here the id is passed on as a String extra without being parsed.
                            String gameId = url.substring(url.lastIndexOf("=") + 1, url.length());

                            String fromPrimary = "msg_p";
                            if (notificationsInfo.fromGcm == 1) {
                                fromPrimary = "gcm_p";

                            }
                            HashMap<String, String> statisticsMap = new HashMap<String, String>();
                            statisticsMap.put("primary", fromPrimary);
                            statisticsMap.put("secondary", String.valueOf(notificationsInfo.code));
                            paddingIntent = new Intent(this, NotificationDirectActivity.class);
                            paddingIntent.putExtra("statistics", statisticsMap);
                            paddingIntent.putExtra("gameid", gameId);
                        }
                    }
                }
                // Only the direct-download branch sets the "download" extra. In that case the
                // download starts in place and no activity is launched.
                boolean download = paddingIntent.getBooleanExtra("download", false);
                if (download == false) {
                    // NEW_TASK and SINGLE_TOP let the target start in its own task or reuse an
                    // instance already on top. The extras tell it the jump came from a pushed
                    // notification shown on this screen.
                    paddingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    paddingIntent.putExtra("from_gcm",
                            notificationsInfo.fromGcm);
                    paddingIntent.putExtra("from_push_service", true);
                    paddingIntent.putExtra("request",
                            "notifictions_jump_to_page");
                    paddingIntent.putExtra("notifications_targert_location",
                            notificationsInfo.url);
                    paddingIntent.putExtra("notifications_type",
                            notificationsInfo.type);
                    paddingIntent.putExtra("notifications_id", notificationsInfo.code);
                    // A type that depends on the notification code keeps intents for different
                    // notifications distinct; for example, code 5 gives "NotificationsIn1008616".
                    paddingIntent.setType("NotificationsIn" + id);
                    paddingIntent.putExtra("screen", true);
                    startActivity(paddingIntent);
                } else {
                    downloadApp();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after a launch, a download or a caught exception alike, so the card closes
            // in each of these cases.
            finish();

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        init(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
            ret = true;
        }
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }
        return ret;
    }

    /**
     * Rebuilds the card from mNotificationsInfo, clearing any previous card first. Notify type 4
     * gets the compact layout, with only the big icon and a close button. Any other type gets the
     * full layout with title, summary, detail and install buttons. Every card view and button uses
     * this activity as its click listener.
     */
    private void showMessage() {

        mMsgContent.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        if (mNotificationsInfo.notify_type == NotificationsPushService.NOTIFICATIONS_VIEW_TYPE_4) {

            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.screen_msg_type2, null);
            view.setOnClickListener(this);
            View ibClose = view.findViewById(R.id.ibClose);
            ibClose.setOnClickListener(this);

            if (!TextUtils.isEmpty(mNotificationsInfo.icon_big_url)) {
                RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.ivIcon);
                // Icons load only when a url is present. The full layout also passes
                // R.drawable.icon as a fallback image.
                VolleyImageLoaderUitl.getInstance(getApplication()).load(avatar, mNotificationsInfo.icon_big_url);
            }
            mMsgContent.addView(view);

        } else {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.screen_msg_type1, null);
            view.setOnClickListener(this);

            if (!TextUtils.isEmpty(mNotificationsInfo.icon_url)) {
                RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.ivIcon);
                VolleyImageLoaderUitl.getInstance(getApplication()).load(avatar, mNotificationsInfo.icon_url, R.drawable.icon);
            }

            TextView title = (TextView) view.findViewById(R.id.tvTitle);
            title.setText(mNotificationsInfo.title);
            TextView tvMsg = (TextView) view.findViewById(R.id.tvSummary);
            tvMsg.setText(mNotificationsInfo.content);

            View ibClose = view.findViewById(R.id.ibClose);
            ibClose.setOnClickListener(this);

            Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
            btnDetail.setOnClickListener(this);

            Button btnInstall = (Button) view.findViewById(R.id.btnInstall);
            btnInstall.setOnClickListener(this);

            // the game id is the value after the last '=' of the url; hide the buttons if there is none
            try {
                String url = mNotificationsInfo.url;
                String gameIdCache = url.substring(url.lastIndexOf("=") + 1, url.length());
                gameId = Integer.parseInt(gameIdCache);
            } catch (Exception e) {
                btnDetail.setVisibility(View.GONE);
                btnInstall.setVisibility(View.GONE);
            }

            mMsgContent.addView(view);

        }

    }

}
