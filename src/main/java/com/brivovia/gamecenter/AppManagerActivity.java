/*
 * Runs a two-tab screen, switched through FragmentHelper by tab clicks: file manager
 * (DownloadFragment) and game booster (GameBoosterFragment). handleIntent picks the starting tab
 * and expanded group from the intent and turns a game id in the data url into a pending download
 * check. onNewIntent does the same and also reloads an attached DownloadFragment. The isClick
 * flags mark tab clicks made by code so that onClick skips their stats. A one-shot battery
 * receiver passes the power level to GameBoosterUIController2, whose animation callbacks hide and
 * show the action bar.
 */
package com.brivovia.gamecenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.fragment.DownloadFragment;
import com.brivovia.gamecenter.fragment.GameBoosterFragment;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.GameBoosterUIController2;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppManagerActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener,
        GameBoosterUIController2.OnAnimationListener {

    private View mBadgeView;
    /**
     * Set in setupViews. It is part of the booster-guide preference key, so the guide shows once
     * per app version.
     */
    private int appVersionCode;
    /**
     * Group to expand in the download list, taken from the "expand" extra; -1 when there is none.
     */
    private int mExpandGroup = -1;

    private GameBoosterUIController2 mAnimationController;

    private FragmentHelper mFragmentHelper;
    /**
     * True means the next tab click is counted in the stats. handleIntent and the guide set a flag
     * false just before a performClick, and onClick sets it back to true.
     */
    private boolean isClickGameBooster = true;
    private boolean isClickGameFileManager = true;
    private int powerLevel = 0;

    private List<Fragment> mFragments = new ArrayList<Fragment>();

    private RelativeLayout[] mTabs;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level at
     * once. The receiver unregisters after its first broadcast, so each registration yields one
     * reading. A missing level extra reads as 0.
     */
    BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                powerLevel = intent.getIntExtra("level", 0);
                if (mAnimationController != null) {
                    mAnimationController.setPowerLevel(powerLevel);
                }
            }
            stopGettingBattery();
        }
    };

    /**
     * setupViews must run first, because handleIntent clicks tabs and showBoosterGuide needs
     * appVersionCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentPage = "gameceter";
        lastTab = "fm";
        setupViews();
        handleIntent(getIntent());
        showBoosterGuide();
    }

    /**
     * Adds the guide overlay at full size over the root, unless the screen came from fast download
     * or the guide was already dismissed in this app version. The fast-download case instead sets
     * the app entrance if none is set.
     */
    private void showBoosterGuide() {
        Intent intent = getIntent();
        boolean isFromWebFastdownload = false;
        if (intent != null) {

            isFromWebFastdownload = intent.getBooleanExtra("from_fastdownload", false);
        }

        if (!isFromWebFastdownload) {
            boolean boosterGuide = Prefs.getSharedPreferences().getBoolean(
                    "pref_key_booster_guide" + appVersionCode, false);
            if (!boosterGuide) {
                View guide = LayoutInflater.from(this).inflate(R.layout.booster_guide_view, null);
                guide.setOnClickListener(this);
                mRootWindow.addView(guide, -1, -1);
            }
        } else {
            BrivoViaApplication.getInstance().setAppEntranceIfNone("fastd");
        }
    }

    private void setupViews() {
        setContentView(R.layout.app_manager_activity);
        setBackActionBar();
        setChildBackClick();

        // Index 0 is the file manager tab and index 1 the game booster tab. handleIntent and
        // updatePageState rely on this order.
        mTabs = new RelativeLayout[2];
        mTabs[0] = (RelativeLayout) findViewById(R.id.file_manager);
        mTabs[0].setOnClickListener(this);
        mTabs[1] = (RelativeLayout) findViewById(R.id.game_booster);
        mTabs[1].setOnClickListener(this);

        mBadgeView = findViewById(R.id.badge_view);
        updateTab(false);

        appVersionCode = Util.getVersionCode(getApplicationContext());

        mFragments.add(new DownloadFragment());
        mFragments.add(new GameBoosterFragment());

        mFragmentHelper = new FragmentHelper(getSupportFragmentManager(), R.id.fragment_container);
        mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(this, R.id.file_manager,
                DownloadFragment.class));
        mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(this, R.id.game_booster,
                GameBoosterFragment.class));

        BrivoViaApplication.getInstance().getGameBoosterHelper().resetCheckedApp();
        mAnimationController = new GameBoosterUIController2(this);
        // powerLevel is still 0 during creation, so the battery receiver is always registered
        // here.
        if (powerLevel == 0) {
            startToGetBattery();
        }
        mAnimationController.setOnAnimationListener(this);
        BrivoViaApplication.getInstance().getGameBoosterHelper().reloadContent();
    }

    private void startToGetBattery() {
        try {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBatteryReceiver, mFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopGettingBattery() {
        try {
            unregisterReceiver(mBatteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);

        // Any attached DownloadFragment reloads and expands the group named by the new intent.
        List<Fragment> attached = getSupportFragmentManager().getFragments();
        if (attached != null) {
            for (Fragment fragment : attached) {
                if (fragment instanceof DownloadFragment && fragment.isAdded()) {
                    DownloadFragment f = (DownloadFragment) fragment;
                    f.reloadContent();
                    f.setExpandPosition(mExpandGroup);
                }
            }
        }
    }

    /**
     * A null intent opens the file manager tab without recording a stat. Otherwise "tabx" (default
     * 0) selects the tab, and an out-of-range value leaves the tab unchanged.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            isClickGameFileManager = false;
            if (mTabs != null && mTabs.length >0) {
                mTabs[0].performClick();
            }
        } else {
            boolean comeFromGmeBooster = intent.getBooleanExtra("game_booster", false);
            if (comeFromGmeBooster) {
                BrivoViaApplication.getInstance().addStatOnlyAction("btn_boost_startup");
            }

            int tab = intent.getIntExtra("tabx", 0);
            mExpandGroup = intent.getIntExtra("expand", -1);
            if (tab == 1) {
                isClickGameBooster = false;
            } else if (tab == 0) {
                isClickGameFileManager = false;
            }

            if (mTabs != null && tab >= 0 && tab < mTabs.length) {
                mTabs[tab].performClick();
            }

            String dataString = intent.getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                String gameId = "";
                JSONObject gameInfoJson = null;
                try {
                    // When the data contains "gf", the decoded text between "gf=" and the last
                    // "&id=" is parsed as JSON and its "id" is used, falling back to the text
                    // after the last "id=". For example, "...gf={"id":"42"}&id=42" gives game id
                    // "42". Without "gf", the id is simply the text after the last "id=". Parse
                    // errors are caught.
                    if (dataString.contains("gf")) {
                        dataString = URLDecoder.decode(dataString, "utf-8");
                        String gameInfo = dataString.substring(
                                dataString.indexOf("gf=") + 3, dataString.lastIndexOf("&id="));
                        gameInfoJson = new JSONObject(gameInfo);
                        if (gameInfoJson != null) {
                            gameId = gameInfoJson.optString("id");
                        }

                        if (TextUtils.isEmpty(gameId)) {
                            gameId = dataString.substring(dataString.lastIndexOf("id=") + 3,
                                    dataString.length());
                        }
                    } else if (dataString.lastIndexOf("id=") >= 0) {
                        gameId = dataString.substring(dataString.lastIndexOf("id=") + 3,
                                dataString.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The service gets the full game info when the JSON was parsed. Otherwise it gets
                // only the id and whether the data contains "9pk".
                if (!TextUtils.isEmpty(gameId)) {
                    if (gameInfoJson != null) {
                        CheckPendingDownloadTaskService.start(this, gameId, gameInfoJson);
                    } else {
                        CheckPendingDownloadTaskService.start(this, gameId,
                                dataString.contains("9pk"));
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the tab count is saved, which is 2 after setupViews.
        outState.putInt("tabsCount", mFragments.size());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        try {
            // A booster click switches the fragment before recording the stat, while a file
            // manager click records the stat first. In both cases the flag is set back to true
            // afterwards, so later user clicks are counted.
            if (id == R.id.game_booster) {
                switchFragment(id);
                updatePageState(1);
                if (isClickGameBooster) {
                    BrivoViaApplication.getInstance().addStat("btn_boost", "tab", "", "");
                    currentTab = "boost";
                    BrivoViaApplication.getInstance().addStat("btn_tab", currentTab, "", lastTab);
                    lastTab = currentTab;
                }
                isClickGameBooster = true;
            } else if (id == R.id.file_manager) {
                if (isClickGameFileManager) {
                    currentTab = "fm";
                    BrivoViaApplication.getInstance().addStat("btn_fm```");
                    BrivoViaApplication.getInstance().addStat("btn_tab", currentTab, "", lastTab);
                    lastTab = currentTab;
                }
                switchFragment(id);
                updatePageState(0);
                isClickGameFileManager = true;
            } else if (id == R.id.booster_guide) {
                Prefs.putObj("pref_key_booster_guide" + appVersionCode, true);
                mRootWindow.removeView(v);
                isClickGameBooster = false;
                mTabs[1].performClick();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateTab(boolean isShow) {
        if (isShow) {
            mBadgeView.setVisibility(View.VISIBLE);
        } else {
            mBadgeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        updatePageState(arg0);
    }

    /**
     * Marks only the tab at index current as selected. The loop bound assumes mTabs holds exactly
     * two tabs.
     */
    public void updatePageState(int current) {
        for (int i = 0; i < 2; i++) {
            if (i == current) {
                mTabs[i].setSelected(true);
            } else {
                mTabs[i].setSelected(false);
            }
        }
    }

    @Override
    protected void onBackClick() {
        super.onBackClick();
        // The controller's back state is set before sendBackBroadcast finishes the activity.
        mAnimationController.setBack(true);

        sendBackBroadcast(false);
    }

    public int getExpandGroupPosition() {
        return mExpandGroup;
    }

    @Override
    public void refreshData() {

    }

    public GameBoosterUIController2 getAnimationController() {
        return mAnimationController;
    }

    @Override
    public void addChildMenuItem() {
        addGameBoosterMenu();
    }

    private void switchFragment(int viewId) {
        mFragmentHelper.show(viewId, false);
    }

    /**
     * Broadcasts the "gamecenter_back" action with the "home" extra set to isToHome, then finishes
     * the activity.
     */
    public void sendBackBroadcast(boolean isToHome) {
        Intent intent = new Intent();
        intent.setAction("gamecenter_back");
        intent.putExtra("home", isToHome);
        sendBroadcast(intent);

        // 当单独启动游戏管理时，盒子Activity不会启动，
        // 此时退出后应该打开盒子的Activity
        if (!BrivoViaApplication.getInstance().isMainActivityStart) {
            Util.openMainActivity(this, "gamec");
        }
        finish();
    }

    @Override
    public void onAnimationStart() {
        getBaseActionBar().setVisibility(View.GONE);
    }

    @Override
    public void onAnimationEnd() {
        getBaseActionBar().setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {

        // Releases the controller and removes this activity as its animation listener.
        super.onDestroy();
        mAnimationController.release();
        mAnimationController.setOnAnimationListener(null);
    }

}
