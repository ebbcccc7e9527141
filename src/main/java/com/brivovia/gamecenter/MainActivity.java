/*
 * Hosts the game center's main screen. On the first launch of each app version it shows a one-page
 * guide that the user leaves with a tap or a left swipe; otherwise, or after the guide, it builds
 * a four-tab layout in which the RadioGroup selection makes FragmentHelper show the matching
 * fragment. createMainUI is where the activity wires itself up: it registers a DownloadService
 * callback and a broadcast receiver, both released in onDestroy, and schedules deferred work for
 * upgrade checks, the push-service start, recommender init and visit stats. The download callbacks
 * and the receiver keep a pending-download badge current, recounting records off the UI thread and
 * posting the result back.
 */
package com.brivovia.gamecenter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.adapter.SimpleViewPagerAdapter;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.fragment.BaseFragment;
import com.brivovia.gamecenter.fragment.CategoryFragment2;
import com.brivovia.gamecenter.fragment.FeaturedFragment;
import com.brivovia.gamecenter.fragment.HomeFragment2;
import com.brivovia.gamecenter.fragment.RankFragment;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.system.AutoStart;
import com.brivovia.gamecenter.util.DialogUtil;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.RecommSysHelper;
import com.brivovia.gamecenter.util.ShortcutUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.BrivoViaViewPager;
import com.brivovia.gamecenter.widget.ViewPagerIndicatorLayout;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseFragmentActivity implements DownloadService.DownloadStateChangeCallback, RadioGroup.OnCheckedChangeListener {

    private RadioGroup mRadioGroup;
    /**
     * Set only in createMainUI, so while the guide is showing a back press does nothing unless the
     * no-network view is visible.
     */
    private boolean canClickBack;
    /**
     * Custom broadcast action handled by MyReceiver; it is set to null in onDestroy after the
     * receiver has been unregistered.
     */
    private String ACTION = "gamecenter_back";
    /**
     * Tab button ids in the order home, category, rank, featured; the same indexes map them to
     * fragment classes in createMainUI and to stat names in onClick.
     */
    private int[] tabIds = { R.id.btn_tab_home, R.id.btn_tab_category, R.id.btn_tab_rank, R.id.btn_tab_featured };
    private MyReceiver mReceiver = new MyReceiver();
    /**
     * Set by registerMyReceiver and cleared in onDestroy, so unregisterReceiver runs only after a
     * registration has actually happened.
     */
    private boolean mReceiverRegistered = false;
    private FragmentHelper mFragmentHelper;
    /**
     * Fragment most recently returned by FragmentHelper.show; it receives home-logo clicks and
     * refreshData calls and stays null until a tab fragment is first shown.
     */
    public BaseFragment mCurrentFragment;
    private TextView mDownloadBadge;
    /**
     * Dialog handed in through setNewInstallDialog, kept so that onDestroy can dismiss it.
     */
    private Dialog mNewClientDlg = null;
    /**
     * Preference key marking the guide as seen for the current version code; it is assigned only
     * on the launch path that checks the guide flag.
     */
    private String key;
    Handler handler = new Handler();

    /** 启动微端 只开启一次微端 ***/
    private static int startCProgram = 0;

    /**
     * 第一次使用游戏盒子出现的引导界面
     **/
    private boolean isUserGuide = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createUI();
    }

    /**
     * Applies the configuration's language and country as the default locale and hides the action
     * bar, then chooses between the guide and the main UI before handling the push-notification
     * extras.
     */
    private void createUI() {
        BrivoViaApplication.getInstance().setAppEntranceIfNone("home");
        BrivoViaApplication.getInstance().addStatOnlyAction("startup");
        String curLanguage = getResources().getConfiguration().locale.getLanguage();
        Locale locale = Locale.getDefault();
        String language = locale.getDisplayLanguage();
        String localeLanguage = getResources().getConfiguration().locale.getLanguage();
        Locale newLocale = new Locale(localeLanguage, getResources().getConfiguration().locale.getCountry());
        // The locale is rebuilt from the current configuration's language and country, set as the
        // JVM default and pushed into the base context's resources, so later resource lookups use
        // it.
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setHomeActionBar();
        getBaseActionBar().setVisibility(View.GONE);
        mDownloadBadge = (TextView) findViewById(R.id.main_badge);
        Intent intent = getIntent();
        // A launch whose "from" extra is exactly "gamec" skips the guide check entirely.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("from")) && intent.getStringExtra("from").equals("gamec")) {
            createMainUI();
        } else {
            int apkCode = Util.getVersionCode(getApplicationContext());
            // Example: version code 12 gives "pref_key_user_guide_12", so each new version code
            // shows the guide again until that key is stored as true.
            key = "pref_key_user_guide_" + apkCode;
            if (Prefs.getSharedPreferences().getBoolean(key, false)) {
                createMainUI();
            } else {
                createUserGuideUI();
            }
        }
        if (intent != null) {
            // Launches from a push notification record the entrance and a click stat, and mark
            // that notification as clicked in the DAO.
            boolean fromPushService = intent.getBooleanExtra("from_push_service", false);
            if (fromPushService) {
                // The entrance is read before setAppEntranceIfNone("popup") runs, so btn_visit is
                // sent only while the entrance is still "none".
                if (BrivoViaApplication.getInstance().getAppEntrance().equals("none")) {
                    BrivoViaApplication.getInstance().addStat("btn_visit", "push", "", "");
                }
                BrivoViaApplication.getInstance().setAppEntranceIfNone("popup");
                int msgId = intent.getIntExtra("notifications_id", 0);
                int msgType = intent.getIntExtra("notifications_type", 0);
                int isGcm = intent.getIntExtra("from_gcm", 0);
                String action = "msg_click";
                // Only a from_gcm value of exactly 1 switches the action to gcm_click; any other
                // value, including the default 0, keeps msg_click.
                if (isGcm == 1) {
                    action = "gcm_click";
                }
                BrivoViaApplication.getInstance().getBrivoViaDAO().updateNotificationsStatus(msgId, NotificationsPushService.NOTIFICATIONS_STATUS_CLICKED);
                BrivoViaApplication.getInstance().addStat(action, String.valueOf(msgId), String.valueOf(msgType), "");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startCProgram is static, so AutoStart.start runs on the first resume while the class
        // stays loaded, not once per activity instance.
        if (startCProgram == 0) {
            startCProgram = 1;
            AutoStart.start();
        }
    }

    /**
     * Called from outside with the new-client dialog so that onDestroy can dismiss it if it is
     * still open.
     */
    public void setNewInstallDialog(Dialog newInstallDlg) {
        mNewClientDlg = newInstallDlg;
    }

    /**
     * 引导界面UI
     **/
    private void createUserGuideUI() {
        isUserGuide = true;
        setContentView(R.layout.user_guide_view);
        List<View> pagerViews = new ArrayList<View>();
        ViewPagerIndicatorLayout indicatorLayout = (ViewPagerIndicatorLayout) findViewById(R.id.indicator_layout);
        // With a single guide image, the loop's last-index branch attaches both exit listeners to
        // that image.
        int[] drawable_ids = { R.drawable.guide1 };
        for (int i = 0; i < drawable_ids.length; i++) {
            ImageView imageview = new ImageView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageview.setLayoutParams(params);
            imageview.setBackgroundResource(drawable_ids[i]);
            if (i == drawable_ids.length - 1) {
                imageview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping the guide image switches to the main UI and stores the flag, so
                        // later launches of this version skip the guide.
                        createMainUI();
                        Prefs.putObj(key, true);
                    }
                });
                imageview.setOnTouchListener(new View.OnTouchListener() {
                    private int startX;
                    private int endX;
                    private int startY;
                    private int endY;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = (int) motionEvent.getX();
                            startY = (int) motionEvent.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            endX = (int) motionEvent.getX();
                            endY = (int) motionEvent.getY();
                            // Counts as a left swipe when the finger has moved more than 5 pixels
                            // left and farther horizontally than vertically; for example, down at
                            // (300,100) and a move to (290,104) gives 10 > 5 and 10 > 4.
                            if ((startX - endX) > 5 && Math.abs(endX - startX) > Math.abs(endY - startY)) {
                                createMainUI();
                                Prefs.putObj(key, true);
                            }
                            break;

                        }
                        // Returning false leaves the event unconsumed, so the view's click
                        // listener still gets a plain tap.
                        return false;
                    }
                });
            }
            pagerViews.add(imageview);
        }
        indicatorLayout.setPageSize(pagerViews.size());
        BrivoViaViewPager viewPage = (BrivoViaViewPager) findViewById(R.id.viewpage);
        SimpleViewPagerAdapter viewPageAdapter = new SimpleViewPagerAdapter(pagerViews);
        viewPage.setAdapter(viewPageAdapter);
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // Keeps the page indicator in step with the pager.
                indicatorLayout.selectPage(page);
            }
        });
        // The shortcut is created only on the guide path, not when the main UI is built directly.
        ShortcutUtil.createShortcut(getApplicationContext());
    }

    /**
     * 引导界面完成后， 加载正常的Main 界面
     **/
    private void createMainUI() {
        isUserGuide = false;
        setContentView(R.layout.main_view);
        currentPage = "main";
        lastTab = "home";
        getBaseActionBar().setVisibility(View.VISIBLE);
        BrivoViaApplication.getInstance().isMainActivityStart = true;
        mRadioGroup = (RadioGroup) findViewById(R.id.tab_controller);
        // The listener is set before check(tabIds[0]) below, so that check already fires
        // onCheckedChanged and shows the home fragment.
        mRadioGroup.setOnCheckedChangeListener(this);
        canClickBack = true;
        // This registration is undone in onDestroy; updateBadge then sets the initial badge count.
        DownloadService.registerDownloadStateChangeCallback(this);
        updateBadge();
        registerMyReceiver();
        mFragmentHelper = new FragmentHelper(getSupportFragmentManager(), R.id.fragment_container);
        // Each OperationInfo ties one tab id to its fragment class, so FragmentHelper.show can
        // find the fragment for a checked tab.
        mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getApplicationContext(), tabIds[0], HomeFragment2.class));
        mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getApplicationContext(), tabIds[1], CategoryFragment2.class));
        mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getApplicationContext(), tabIds[2], RankFragment.class));
        mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(getApplicationContext(), tabIds[3], FeaturedFragment.class));
        mRadioGroup.check(tabIds[0]);

        // Deferred work after a 5000 delay: the upgrade check, the push-service broadcast,
        // recommender init and a visit stat whose source is the "from" extra, or "icon" when that
        // extra is empty.
        TaskExecutor.scheduleTask(5000, new Runnable() {

            @Override
            public void run() {
                startCheckUpgrade();
                sendStartPullService();
                // 初始化推荐系统
                RecommSysHelper.init();
                // 统计
                Intent intent = getIntent();
                BrivoViaApplication app = BrivoViaApplication.getInstance();
                if (intent != null) {
                    String startFrom = intent.getStringExtra("from");
                    if (TextUtils.isEmpty(startFrom)) {
                        startFrom = "icon";
                    }
                    app.addStat("btn_home_visit", startFrom, "", "");
                    if (intent.hasExtra("fromAppShortCut")) {
                        app.fromAppShortCutIcon = intent.getBooleanExtra("fromAppShortCut", false);
                    }
                    // When both extras are present, fromAppLaunch is read last, so it decides
                    // fromAppShortCutIcon.
                    if (intent.hasExtra("fromAppLaunch")) {
                        app.fromAppShortCutIcon = intent.getBooleanExtra("fromAppLaunch", false);
                    }
                }
            }
        });
        DialogUtil.showNewClientInstallDilaog(this);
        // The tab buttons also get this activity as their click listener, so onClick can record
        // tab stats alongside the RadioGroup switch.
        for (int id : tabIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * 启动主板常驻推送服务
     */
    private void sendStartPullService() {
        // Implicit broadcast; only receivers registered for this action string get it.
        Intent intent = new Intent();
        intent.setAction("com.brivovia.gamemanager.notifications.push.start.service");
        sendBroadcast(intent);
    }

    /**
     * The first run for each version code stores false before scheduling, so only that run waits
     * 300000 before calling startCheckUpgrade(2); later runs call it at once.
     */
    private void startCheckUpgrade() {
        String key = "pref_open_clent_first" + Util.getVersionCode(getApplicationContext());
        boolean isFirst = Prefs.getSharedPreferences().getBoolean(key, true);
        if (isFirst) {
            Prefs.putObj(key, false);
            long delay = 300000;// 5分钟 300000
            TaskExecutor.scheduleTaskOnUiThread(delay, new Runnable() {

                @Override
                public void run() {
                    startCheckUpgrade(2);
                }
            });
        } else {
            startCheckUpgrade(2);
        }
    }

    @Override
    public void onBackPressed() {
        // A visible no-network view takes the back press first, and that press only hides the
        // view.
        if (noNetworkLayout.getVisibility() == View.VISIBLE) {
            hideNoNetworkView();
        } else {
            if (canClickBack) {
                exitClient();
                // After exitClient, an open menu window is dismissed and the front overlay view is
                // hidden.
                if (mMenuWindow != null && mMenuWindow.isShowing()) {
                    mMenuWindow.dismiss();
                    mFrontView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Home-logo clicks go to whichever fragment is current; the download button hides the
        // badge until updateBadge shows it again.
        if (id == R.id.actionbar_home_logo) {
            if (mCurrentFragment != null) {
                mCurrentFragment.onHomeClick();
            }
        } else if (id == R.id.actionbar_home_down) {
            mDownloadBadge.setVisibility(View.GONE);
        } else if (id == tabIds[0]) {
            // Only the home tab sends the extra btn_home_visit stat, with source "tab".
            addState("home");
            BrivoViaApplication.getInstance().addStat("btn_home_visit", "tab", "", "");
        } else if (id == tabIds[1]) {
            addState("category");
        } else if (id == tabIds[2]) {
            addState("rank");
        } else if (id == tabIds[3]) {
            addState("featured");
        }
    }

    public void switchCategory() {
        // Checking the category button fires onCheckedChanged, which switches the fragment; the
        // stat's last field records the home_more origin.
        mRadioGroup.check(tabIds[1]);
        BrivoViaApplication.getInstance().addStat("btn_tab", "category", "", "home_more");
    }

    @Override
    public void onPrepare(String packageName, int versionCode, long downloadedBytes, long totalBytes) {
        // Only the prepare, complete and error events change the badge; progress, pause, resume
        // and cancel leave it as it is.
        updateBadge();

    }

    @Override
    public void onReceiveFileLength(String packageName, int versionCode, long totalBytes) {
    }

    @Override
    public void onProgressUpdate(String packageName, int versionCode, long downloadedBytes, long totalBytes) {
    }

    @Override
    public void onPause(String packageName, int versionCode) {
    }

    @Override
    public void onResume(String packageName, int versionCode) {
    }

    @Override
    public void onCancel(String packageName, int versionCode) {
    }

    @Override
    public void onComplete(String packageName, int versionCode) {
        updateBadge();
    }

    @Override
    public void onError(String packageName, int versionCode) {
        updateBadge();
    }

    /**
     * Counts records on a TaskExecutor worker and posts the number back to the UI thread, where a
     * count of 0 hides the badge and anything else is shown as text.
     */
    private void updateBadge() {
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                // All records are loaded with the -1 argument and then filtered here by state.
                List<DownloadRecord> loadDownloadRecordListByState = BrivoViaApplication.getInstance().getBrivoViaDAO().loadDownloadRecordListByState(-1);
                int count = 0;
                if (loadDownloadRecordListByState != null && loadDownloadRecordListByState.size() != 0) {
                    for (DownloadRecord downloadRecord : loadDownloadRecordListByState) {
                        int state = downloadRecord.state;
                        // States 0, 1 and 4 always count. Example: records in states 0, 4 and 3
                        // (with isDownloadRecordNotInstall false) give a badge of 2.
                        if (state == 0 || state == 1 || state == 4) {
                            count += 1;
                        } else if (state == 3) {
                            // finished downloads count only while not yet installed
                            if (Util.isDownloadRecordNotInstall(getApplicationContext(), downloadRecord)) {
                                count += 1;
                            }
                        }
                    }
                }

                // Copied into a final local so that the UI-thread Runnable can read it.
                final int finalcount = count;
                TaskExecutor.runTaskOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (finalcount == 0) {
                            mDownloadBadge.setVisibility(View.GONE);
                        } else {
                            mDownloadBadge.setVisibility(View.VISIBLE);
                            mDownloadBadge.setText("" + finalcount);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNewClientDlg != null && mNewClientDlg.isShowing()) {
            mNewClientDlg.dismiss();
        }

        // Clears the flag that OpenMarketActivity reads to decide whether to open the main
        // activity itself.
        BrivoViaApplication.getInstance().isMainActivityStart = false;
        DownloadService.unregisterDownloadStateChangeCallback(this);
        BrivoViaApplication.getInstance().resetAppEntrance();
        // the receiver is only registered once the main UI has been created
        if (mReceiverRegistered) {
            this.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        key = null;
        ACTION = null;
    }

    @Override
    public void refreshData() {
        if (mCurrentFragment != null) {
            mCurrentFragment.refreshData();
        }
    }

    @Override
    public void addChildMenuItem() {
        addGameBoosterMenu();
    }

    public void switchFragment(int checkedId) {
        // A null result from show leaves mCurrentFragment pointing at the previous fragment.
        BaseFragment fragment = (BaseFragment) mFragmentHelper.show(checkedId, true);
        if (fragment != null) {
            mCurrentFragment = fragment;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switchFragment(checkedId);
    }

    private void addState(String tabInput) {
        // Example: moving from home to rank sends btn_tab with "rank" and the previous tab "home",
        // after which lastTab becomes "rank".
        currentTab = tabInput;
        BrivoViaApplication.getInstance().addStat("btn_tab", tabInput, "", lastTab);
        lastTab = tabInput;
    }

    private void registerMyReceiver() {
        // The filter lists ACTION_PACKAGE_ADDED as well as ACTION, but onReceive acts only on
        // ACTION.
        IntentFilter mFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        mFilter.addAction(ACTION);
        registerReceiver(mReceiver, mFilter);
        mReceiverRegistered = true;
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any ACTION broadcast hides the badge; with the extra home set to true, the home tab
            // is checked after a 200 delay, which shows the home fragment through
            // onCheckedChanged.
            if (action.equals(ACTION)) {
                mDownloadBadge.setVisibility(View.GONE);
                if (intent.getBooleanExtra("home", false)) {
                    TaskExecutor.scheduleTaskOnUiThread(200, new Runnable() {

                        @Override
                        public void run() {
                            mRadioGroup.check(tabIds[0]);
                        }
                    });
                }

            }
        }

    }
}
