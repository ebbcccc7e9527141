/*
 * Shows a four-group expandable list of downloading, downloaded, updatable and installed apps, and
 * keeps each group current. Download records come from a loader and are split by state into the
 * first two groups. The update group is built by a background task that sends installed package
 * versions to a server and filters the reply. The installed group is read from a helper.
 * Download-service callbacks, a pending-task callback and a broadcast receiver trigger reloads or
 * single-item removals. The flags isFirstLoad, isExpand and mExpandPosition decide which group
 * opens after each load. Every listener and the receiver registered in onCreate is released in
 * onDestroy, so the two must stay paired.
 */
package com.brivovia.gamecenter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.DownloadAppLoader;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.DownloadAdapter;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.AppIconLoader;
import com.brivovia.gamecenter.listener.OnItemButtonClickListener;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.UpgradableAppInfo;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.Constant;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.FloatingGroupExpandableListView;
import com.brivovia.gamecenter.widget.WrapperExpandableListAdapter;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏下载Fragment
 */
public class DownloadFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<DownloadRecord>>, OnItemButtonClickListener,
        DownloadService.DownloadStateChangeCallback, CheckPendingDownloadTaskService.AddWebTaskCallback, Api.OnGetFeatureDeatialsCallback {

    /**
     * Column id sent to getFeatureDetails; the reply carrying this id supplies the title handed to
     * the adapter.
     */
    public static final String DOWNLOADING_COLMID = "featured-games.downloading";
    /**
     * Column id for the bottom "more" button; the title of its reply is stored for that button's
     * stats.
     */
    private static final String BUTTOM_COLMID = "featured-games.filemanager.morehotgames";
    private BrivoViaDAO mDao;
    private DownloadAppLoader mLoader;
    private FloatingGroupExpandableListView mListView;
    private DownloadAdapter mAdapter;
    /**
     * Stays true until a load expands a group in onLoadFinished; while true, the tab is marked
     * from not-installed downloads instead of from a rise in task count.
     */
    private boolean isFirstLoad = true;
    /**
     * Group to expand on the next load; a negative value means no specific group. It is seeded
     * from the activity and updated by the expand listener, expandGroup and setExpandPosition.
     */
    private int mExpandPosition;
    /**
     * -1 means no group has been expanded yet, so there is nothing to collapse on the first
     * expand.
     */
    private int mLastExpandPosition = -1;
    /**
     * Bound to the looper of the thread that constructs the fragment; the update-list result is
     * posted through it so the adapter is only touched on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Cleared by onPrepare and onCancel so that loads driven by download progress do not force
     * groups open; reloadContent sets it again.
     */
    private boolean isExpand = true;
    /**
     * Index equals group position: 0 downloading, 1 downloaded, 2 update, 3 installed. The titles
     * also serve as the stat label on group clicks.
     */
    private String[] mGroups = new String[4];
    /**
     * Created with the fragment so that onDestroy unregisters the same instance that
     * registerMyReceiver registered.
     */
    private MyReceiver mReceiver = new MyReceiver();

    private String buttomFeaturedTitle;
    private String downloadingFeaturedTitle;
    private Api mApi;
    /**
     * Total of downloading and downloaded records after the last load; the next load compares
     * against it to detect a newly added task.
     */
    private int currentTaskCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoader = new DownloadAppLoader(getActivity());
        mDao = BrivoViaApplication.getInstance().getBrivoViaDAO();
        // Each register call in this method has a matching unregister in onDestroy.
        CheckPendingDownloadTaskService.registerDownloadStateChangeCallback(this);
        mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
        mApi.registerOnGetFeatureDeatialsCallback(this);
        mApi.registerOnGetAppDetailCallback(mOnGetAppDetailCallback);
        DownloadService.registerDownloadStateChangeCallback(this);
        // Registered on the activity; onDestroy unregisters through getActivity(), so the fragment
        // must still be attached at that point.
        registerMyReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CheckPendingDownloadTaskService.unRegisterDownloadStateChangeCallback(this);
        DownloadService.unregisterDownloadStateChangeCallback(this);
        getActivity().unregisterReceiver(mReceiver);
        mHandler.removeMessages(0);
        // After this block mApi is null, so the methods that call mApi (getFeaturedTitle,
        // getAppDetailUrl) must not run after onDestroy.
        if (mApi != null) {
            mApi.unregisterOnGetAppDetailCallback(mOnGetAppDetailCallback);
            mApi.unregisterOnGetFeatureDeatialsCallback(this);
            mApi.setNullable(null);
            mApi = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AppManagerActivity; this cast and the others in the class fail with
        // any other activity.
        mExpandPosition = ((AppManagerActivity) getActivity()).getExpandGroupPosition();
        View rootView = inflater.inflate(R.layout.download_fragment_view, container, false);
        String downloading = getActivity().getResources().getString(R.string.downloading);
        String downloaded = getActivity().getResources().getString(R.string.downloaded);
        String update = getActivity().getResources().getString(R.string.update);
        String installed = getActivity().getResources().getString(R.string.installed);
        mListView = (FloatingGroupExpandableListView) rootView.findViewById(R.id.download_list);
        // The order must not change: onLoadFinished fills groups 0 and 1, resetUpdateAppList
        // removes from group 2, and getAppName reads group 3 as the installed list.
        mGroups[0] = downloading;
        mGroups[1] = downloaded;
        mGroups[2] = update;
        mGroups[3] = installed;
        mAdapter = new DownloadAdapter(getActivity(), mGroups, this, BrivoViaApplication.getInstance().getBoundDownloadService());
        WrapperExpandableListAdapter wrapperExpandableListAdapter = new WrapperExpandableListAdapter(mAdapter);
        mListView.setAdapter(wrapperExpandableListAdapter);
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Returning true consumes the click, so the list's own child-click handling is
                // skipped.
                mAdapter.setChildSelectedItem(groupPosition, childPosition);
                return true;
            }
        });

        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                mExpandPosition = groupPosition;
                // At most one group stays open. For example, with group 0 open, expanding group 2
                // collapses 0 and records 2 as the last one.
                if (mLastExpandPosition >= 0 && mLastExpandPosition != groupPosition) {
                    mListView.collapseGroup(mLastExpandPosition);
                }
                mLastExpandPosition = groupPosition;
            }
        });

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                BrivoViaApplication.getInstance().addStat("btn_fm_folding", mGroups[groupPosition], "", "");
                // Returning false lets the list perform its normal expand or collapse after the
                // stat is logged.
                return false;
            }
        });

        rootView.findViewById(R.id.bottom_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title comes from an asynchronous reply, so it is null if the button is
                // pressed before that reply arrives.
                BrivoViaApplication.getInstance().addStat("btn_collection", "more_hot", buttomFeaturedTitle, "");
                HashMap<String, String> statisticsMap = new HashMap<String, String>();
                statisticsMap.put("primary", buttomFeaturedTitle);
                Util.openFeaturedDetail(getActivity(), BUTTOM_COLMID, statisticsMap);
            }
        });

        // Loader id 0; onCreateLoader returns the loader built in onCreate, so a recreated view
        // reuses the same loader instance.
        getLoaderManager().initLoader(0, null, this);
        mAdapter.setInstalledAppLists(BrivoViaApplication.getInstance()
                .getGameBoosterHelper().getInstalledAppList());
        getUpdateAppList();
        getFeaturedTitle();
        // This passes whatever title is held now; onGetFeatureDeatials pushes the title to the
        // adapter again when the reply arrives.
        mAdapter.setDownloadingFeatureTitle(downloadingFeaturedTitle);
        return rootView;
    }

    @Override
    public Loader<List<DownloadRecord>> onCreateLoader(int id, Bundle args) {
        // Ignores id and args and always returns the single loader made in onCreate.
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<DownloadRecord>> loader, List<DownloadRecord> list) {
        // 填充下载列表
        ArrayList<DownloadRecord> downloadingList = new ArrayList<DownloadRecord>();
        ArrayList<DownloadRecord> downloadedList = new ArrayList<DownloadRecord>();
        // States 0, 1 and 2 go to the downloading group and every other state goes to downloaded;
        // the loader's order is kept within each group.
        for (DownloadRecord record : list) {
            if ((record.state == 1)
                    || (record.state == 2)
                    || (record.state == 0)) {
                downloadingList.add(record);
            } else {
                downloadedList.add(record);
            }
        }

        List<List<DownloadRecord>> downloadRecordLists = new ArrayList<List<DownloadRecord>>();
        downloadRecordLists.add(downloadingList);
        downloadRecordLists.add(downloadedList);
        // Index 0 holds downloading and index 1 downloaded, matching group positions 0 and 1.
        mAdapter.setDownloadRecordList(downloadRecordLists);
        if (!isFirstLoad) {
            // On later loads a higher total marks the tab. For example, 3 records before and 4 now
            // marks the tab and, unless isExpand was cleared, opens group 0.
            final int size = downloadingList.size() + downloadedList.size();
            // 下载任务数增加时更新标签
            if (size > currentTaskCount) {
                ((AppManagerActivity) getActivity()).updateTab(true);
                if (isExpand) {
                    expandGroup(false, 0);
                }
            }
        }
        // Stored after the comparison above, so the next load compares against this load's total.
        currentTaskCount = downloadingList.size() + downloadedList.size();
        // 首次加载时根据是否有未安装的下载更新标签
        boolean flag = false;
        if (isFirstLoad) {
            // On the first load only, the tab is marked when at least one downloaded record is
            // reported as not installed.
            flag = hasNoinstallDownloadRecord(downloadedList);
            ((AppManagerActivity) getActivity()).updateTab(flag);
        }
        if (isExpand) {
            // expandGroup writes the group back into mExpandPosition, so once it is non-negative
            // every later load with isExpand set reopens that group.
            if (mExpandPosition >= 0) {
                // 展开指定的分组
                expandGroup(false, mExpandPosition);
                isFirstLoad = false;
            } else if (isFirstLoad) {
                // 默认展开正在下载组或已下载组
                int expandGroup = 0;
                // With no preset group, the first load opens downloaded (1) if something there is
                // not installed, and otherwise downloading (0).
                if (flag) {
                    expandGroup = 1;
                }
                expandGroup(false, expandGroup);
                isFirstLoad = false;
            }
        }
    }

    /*
     * 判断是否有新下载未安装应用
     */
    private boolean hasNoinstallDownloadRecord(
            ArrayList<DownloadRecord> downloadedList) {
        // Stops at the first record Util reports as not installed; an empty list returns false.
        boolean flag = false;
        for (DownloadRecord dr : downloadedList) {
            if (Util.isDownloadRecordNotInstall(getActivity(), dr)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /*
     * 获取最热推荐和正在下载精选的标题
     */
    private void getFeaturedTitle() {
        // Both requests share one callback, and the replies are told apart by column id, so their
        // arrival order does not matter.
        mApi.getFeatureDetails(getActivity(), 0, 0, BUTTOM_COLMID, "");
        mApi.getFeatureDetails(getActivity(), 0, 0, DOWNLOADING_COLMID, "");
    }

    @Override
    public void onLoaderReset(Loader<List<DownloadRecord>> loader) {
        mAdapter.setDownloadRecordList(null);
    }

    @Override
    public void OnItemButtonClick(View v, int groupPosition, int childPosition) {
        // A fresh map on each click, filled only by the cases that log stats.
        HashMap<String, String> statisticsMap = new HashMap<String, String>();
        switch (v.getId()) {
            case R.id.down_btn:
                ((AppManagerActivity) getActivity()).updateTab(false);
                break;
            case R.id.update_btn:
                // For this button, childPosition indexes the upgradable list; getAppName picks its
                // list by groupPosition and returns null for groups other than 2 and 3.
                statisticsMap.put("primary", getAppName(groupPosition,
                        childPosition));
                statisticsMap.put("value",
                        String.valueOf(mAdapter.getUpgradableAppLists()
                                .get(childPosition).game_id));
                BrivoViaApplication.getInstance().addStat("btn_updateapp", statisticsMap);
                mAdapter.upgradeApp(mAdapter.getUpgradableAppLists().get(childPosition));
                break;
            case R.id.more_new:
                statisticsMap.put("primary", getAppName(groupPosition,
                        childPosition));
                int gameId = mAdapter.getUpgradableAppLists().get(childPosition).game_id;
                statisticsMap.put("value", String.valueOf(gameId));
                Util.openAppDetail(getActivity(), gameId, statisticsMap);
                BrivoViaApplication.getInstance().addStat("btn_whatsnew", statisticsMap);
                break;
            case R.id.more_ignore:
                statisticsMap.put("primary", getAppName(groupPosition,
                        childPosition));
                // 忽略此次更新并记录下忽略的版本号，每次更新时排除掉
                if (childPosition <= mAdapter.getUpgradableAppLists().size() - 1) {
                    statisticsMap.put("value", String.valueOf(mAdapter
                            .getUpgradableAppLists().get(childPosition).game_id));
                    BrivoViaApplication.getInstance().addStat("btn_ignore", statisticsMap);
                    UpgradableAppInfo info = mAdapter.getUpgradableAppLists()
                            .get(childPosition);
                    // Stores the ignored version code under the package name. getUpdateAppList
                    // skips an offer whose version equals this value, so a later version shows
                    // again.
                    Prefs.putObj(
                            info.pkg,
                            Integer.valueOf(info.version_code));
                    mAdapter.removeItem(groupPosition, childPosition);
                }
                break;
            case R.id.more_detail:
                // 有详情地址进详情
                // 没有就进首页
                getAppDetailUrl(groupPosition, childPosition);
                break;
            case R.id.more_delete:
                // Both bounds checks guard against positions that no longer exist after the lists
                // changed.
                if (groupPosition <= mAdapter.getDownloadRecords().size() - 1) {
                    if (childPosition <= mAdapter.getDownloadRecords().get(
                            groupPosition).size() - 1) {
                        DownloadRecord downloadRecord = mAdapter
                                .getDownloadRecords().get(groupPosition)
                                .get(childPosition);
                        if (groupPosition == Constant.GROUP_DOWN_DOWNLOADING) {
                            BrivoViaApplication.getInstance().addStat("btn_delete`xz_zxz`" + Integer.toString(downloadRecord.gameId) + "`");
                        } else {
                            BrivoViaApplication.getInstance().addStat("btn_delete`xz_yxz`" + Integer.toString(downloadRecord.gameId) + "`");
                        }
                        mAdapter.removeItem(groupPosition, childPosition);
                        // Assumes the adapter holds both download lists; when they are empty after
                        // removal, the tab mark is cleared.
                        final int size = mAdapter.getDownloadRecords().get(0).size();
                        if (size + mAdapter.getDownloadRecords().get(1).size() == 0) {
                            ((AppManagerActivity) getActivity()).updateTab(false);
                        }
                    }
                }

                break;
        }
    }

    /**
     * reloadContent only signals the loader; the expand below acts right away on the list as it
     * stands. A negative group skips the expand but is still stored, which stops onLoadFinished
     * from opening a specific group.
     */
    private void expandGroup(final boolean isContentChanged, final int group) {
        if (isContentChanged) {
            reloadContent();
        }
        if (group >= 0) {
            mListView.expandGroup(group);
        }
        mExpandPosition = group;
    }

    @Override
    public void onAddWebTask() {
        // A newly added web task needs a fresh load of download records.
        reloadContent();
    }

    /**
     * 重新加载内容
     */
    public void reloadContent() {
        // Download callbacks can arrive while the fragment is detached; the guard skips the reload
        // then.
        if (isAdded() && mLoader != null) {
            // Set before signalling so that the resulting load may expand groups again.
            isExpand = true;
            mLoader.onContentChanged();
        }
    }

    public void setExpandPosition(int expandPosition) {
        // Read by the next onLoadFinished, and only applied when isExpand is true.
        mExpandPosition = expandPosition;
    }

    /*
     * 获取待升级列表集合
     */
    private void getUpdateAppList() {
        // 请求更新列表
        TaskExecutor.executeTask(new Runnable() {
            @Override
            public void run() {
                final List<UpgradableAppInfo> upgradableApps = new ArrayList<UpgradableAppInfo>();
                // 传递本地数据JSON格式给服务器，获得 upgrade urls
                List<PackageInfo> apps = Util
                        .getInstalledPackageInfoList(BrivoViaApplication
                                .getInstance());
                // Nothing is posted when the fragment is detached, so the adapter keeps its
                // previous list.
                if (getActivity() != null) {
                    PackageManager mPm = BrivoViaApplication.getInstance()
                            .getPackageManager();
                    if (apps != null) {
                        try {
                            // Each installed package is sent as {pkgName, versionCode} so the
                            // server can answer per package.
                            JSONArray jsonArray = new JSONArray();
                            for (PackageInfo pi : apps) {
                                JSONObject obj = new JSONObject();
                                obj.put("pkgName", pi.packageName);
                                obj.put("versionCode", pi.versionCode);
                                jsonArray.put(obj);
                            }

                            // The reply is an object keyed by package name; each value is a body
                            // holding the update fields read below.
                            JSONObject json = NetService.getUpgradableApps(Util
                                    .getVersionName(BrivoViaApplication
                                            .getInstance()), Util
                                    .getAppUUID(BrivoViaApplication
                                            .getInstance()), BusinessUtil
                                    .getChannelId(BrivoViaApplication
                                            .getInstance()), jsonArray,
                                    BrivoViaApplication.getInstance());
                            // When detached or when there is no reply, return without posting,
                            // leaving the adapter's update list as it was.
                            if (getActivity() == null || json == null) {
                                return;
                            }
                            Util.addMsgNotification(getActivity(), json);
                            Iterator<?> keys = json.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                // getString and getInt throw JSONException when a field is
                                // missing, and only category is optional. The outer catch then
                                // ends the loop, but entries already gathered are still posted.
                                JSONObject body = json.getJSONObject(key);
                                UpgradableAppInfo upgradableAppinfo = new UpgradableAppInfo();
                                upgradableAppinfo.pkg = key;
                                upgradableAppinfo.category_type = body
                                        .optString("category");
                                upgradableAppinfo.category_id = body
                                        .getString("categoryId");
                                upgradableAppinfo.game_type = body
                                        .getString("gameType");
                                upgradableAppinfo.game_id = body
                                        .getInt("gameId");
                                upgradableAppinfo.description = body
                                        .getString("description");
                                upgradableAppinfo.size = body
                                        .getInt("size");
                                upgradableAppinfo.version_name = body
                                        .getString("versionName");
                                upgradableAppinfo.version_code = body
                                        .getInt("versionCode");
                                upgradableAppinfo.signature = body
                                        .getString("sig");
                                upgradableAppinfo.app_url = body.getString("appUrl");
                                upgradableAppinfo.icon_url = body.getString("iconUrl");
                                // Null when the package is no longer installed or is already at
                                // the offered version, so such offers are dropped.
                                PackageInfo pkgInfo = findPackageInfo(
                                        upgradableAppinfo.pkg,
                                        upgradableAppinfo.version_code, apps);
                                if (pkgInfo != null) {
                                    upgradableAppinfo.old_version_name = pkgInfo.versionName;
                                    upgradableAppinfo.old_version_code = pkgInfo.versionCode;
                                    upgradableAppinfo.label = pkgInfo
                                            .applicationInfo.loadLabel(mPm)
                                            .toString();
                                    try {
                                        // An out-of-memory error while loading the icon is caught,
                                        // so the entry is still listed, just without an icon.
                                        upgradableAppinfo.icon = pkgInfo.applicationInfo.loadIcon(mPm);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                    // Default 0 when nothing was ignored. If 57 was ignored, an
                                    // offer of 57 is skipped and an offer of 58 is listed.
                                    int versionCode = Prefs.getSharedPreferences()
                                            .getInt(upgradableAppinfo.pkg, 0);
                                    if (versionCode != upgradableAppinfo.version_code) {
                                        upgradableApps.add(upgradableAppinfo);
                                    }

                                }
                            }
                            // 排除已有同版本下载记录且未安装的升级项
                            List<DownloadRecord> downloadRecords = mDao
                                    .loadDownloadRecordListByState(-1);
                            if (downloadRecords != null) {
                                for (DownloadRecord record : downloadRecords) {
                                    // Matches are gathered in temp and removed after the inner
                                    // loop, because removing from upgradableApps while iterating
                                    // it would throw ConcurrentModificationException.
                                    List<UpgradableAppInfo> temp = new ArrayList<UpgradableAppInfo>();
                                    for (UpgradableAppInfo upgradableAppinfo : upgradableApps) {
                                        if (record.pkgName.equals(upgradableAppinfo.pkg)) {
                                            if (record.versionCode == upgradableAppinfo.version_code) {
                                                if (record.state != 3) {
                                                    temp.add(upgradableAppinfo);
                                                }
                                            }
                                        }
                                    }
                                    if (temp.size() > 0) {
                                        upgradableApps.removeAll(temp);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Posted after the try/catch, so a partial list is still delivered when
                        // parsing fails partway.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.setUpgradableAppLists(upgradableApps);
                            }
                        });
                    }
                }
            }
        });
    }

    private PackageInfo findPackageInfo(String pkg, int versionCode,
                                        List<PackageInfo> apps) {
        // Returns the first package whose name matches and whose version differs from the offer;
        // apps is non-null here because the caller checked it.
        for (PackageInfo pi : apps) {
            if (pi.packageName.equals(pkg)
                    && versionCode != pi.versionCode) {
                return pi;
            }
        }
        return null;
    }

    /**
     * Searches only the downloaded group (index 1); any match triggers a full reload instead of a
     * single removal.
     */
    private void resetDownloadList(String pkg) {
        List<List<DownloadRecord>> downloadRecords = mAdapter
                .getDownloadRecords();
        if (downloadRecords != null) {
            if (downloadRecords.get(1).size() > 0) {
                for (DownloadRecord record : downloadRecords.get(1)) {
                    if (record.pkgName.equals(pkg)) {
                        reloadContent();
                        break;
                    }
                }
            }
        }
    }

    private void resetUpdateAppList(String pkg) {
        List<UpgradableAppInfo> upgradableAppLists = mAdapter
                .getUpgradableAppLists();
        if (upgradableAppLists != null) {
            // Removes the first entry for pkg from group 2 and stops there, because the indices
            // shift after a removal.
            for (int i = 0; i < upgradableAppLists.size(); i++) {
                UpgradableAppInfo upgradableAppInfo = upgradableAppLists.get(i);
                if (upgradableAppInfo.pkg.equals(pkg)) {
                    mAdapter.removeItem(2, i);
                    break;
                }
            }
        }
    }

    /*
     * 重新获取已安装应用列表
     */
    private void resetInstalledAppList() {
        // The helper's state is reset before its installed list is read again and handed to the
        // adapter.
        BrivoViaApplication.getInstance().getGameBoosterHelper().resetCheckedApp();
        mAdapter.setInstalledAppLists(BrivoViaApplication.getInstance().getGameBoosterHelper().getInstalledAppList());
    }

    /*
     * 获取应用详情
     */
    private void getAppDetailUrl(int groupPosition,
                                 int childPosition) {
        // The package name falls back to "" when it is missing; the reply is handled by
        // mOnGetAppDetailCallback.
        String packName = getAppPackageName(groupPosition, childPosition);
        mApi.getAppDetail(getActivity(), packName, getAppName(groupPosition, childPosition));
    }

    /**
     * Group 2 reads the upgrade list and group 3 reads the installed list. Any other group returns
     * null.
     */
    private String getAppName(int groupPosition, int childPosition) {
        Object obj = null;
        if (groupPosition == DownloadAdapter.GROUP_UPDATE) {
            obj = mAdapter.getUpgradableAppLists().get(childPosition).label;
        } else if (groupPosition == DownloadAdapter.GROUP_INSTALLED) {
            obj = mAdapter.getInstalledAppLists().get(childPosition).getAppName();
        }
        // Null for groups other than 2 and 3, and that null flows into the stats maps.
        return (String) obj;
    }

    private String getAppPackageName(int groupPosition,
                                     int childPosition) {
        Object obj = null;
        if (groupPosition == DownloadAdapter.GROUP_UPDATE) {
            obj = mAdapter.getUpgradableAppLists().get(childPosition).pkg;
        } else {
            obj = mAdapter.getInstalledAppLists().get(childPosition).getPackageName();
        }
        return TextUtils.isEmpty((String) obj) ? "" : (String) obj;
    }

    private Api.OnGetAppDetailCallback mOnGetAppDetailCallback = new Api.OnGetAppDetailCallback() {
        @Override
        public void onGetAppDetail(int code, String detailUrl, final String packageName, final String appName) {
            // An empty or null URL opens the home page; otherwise intentAppDetail decides between
            // a store link and a game id.
            if (TextUtils.isEmpty(detailUrl)) {
                gotoHomePage(appName);
            } else {
                intentAppDetail(detailUrl, packageName, appName);
            }
        }
    };

    private void intentAppDetail(String detailUrl, final String packageName, final String appName) {
        if (detailUrl.startsWith("market://")) {
            if (TextUtils.isEmpty(packageName)) {
                gotoHomePage(appName);
            } else {
                String url = "market://details?id=" + packageName;
                Util.openMarketUrl(getActivity(), url, null);
            }
        } else {
            String shortUrl = detailUrl.replace("http://", "");
            // The game id is the text between the last "/" and ".html?". For example,
            // "a/b/123.html?x=1" gives "123". If ".html?" is missing, or comes before that slash,
            // substring throws. A non-numeric id makes parseInt throw. Either case opens the home page.
            String gameId;
            int gameIdValue;
            try {
                gameId = shortUrl.substring(shortUrl.lastIndexOf("/") + 1, shortUrl.indexOf(".html?"));
                gameIdValue = Integer.parseInt(gameId);
            } catch (RuntimeException e) {
                gotoHomePage(appName);
                return;
            }
            // The first map logs the detail click with the app name and parsed id; the second map
            // is passed on to openAppDetail with "btn_updateapp" as its primary value.
            HashMap<String, String> statisticsMap1 = new HashMap<String, String>();
            statisticsMap1.put("primary", appName);
            statisticsMap1.put("value", gameId);
            BrivoViaApplication.getInstance().addStat("btn_detail", statisticsMap1);
            HashMap<String, String> statisticsMap2 = new HashMap<String, String>();
            statisticsMap2.put("primary", "btn_updateapp");
            Util.openAppDetail(getActivity(), gameIdValue, statisticsMap2);
        }
    }

    /**
     * Logs the click with the app name and then asks the host activity to send its back broadcast;
     * the fragment must be attached to an AppManagerActivity.
     */
    private void gotoHomePage(String appName) {
        HashMap<String, String> statisticsMap = new HashMap<String, String>();
        statisticsMap.put("primary", appName);
        BrivoViaApplication.getInstance().addStat("btn_detail", statisticsMap);
        ((AppManagerActivity) getActivity()).sendBackBroadcast(true);
    }

    @Override
    public void onPrepare(String pkg, int versionCode, long downloadedBytes, long fileLength) {
        // A download starting refreshes the records, while clearing isExpand keeps the resulting
        // load from forcing a group open.
        if (isAdded() && mLoader != null) {
            mLoader.onContentChanged();
            isExpand = false;
        }
    }

    @Override
    public void onReceiveFileLength(String pkg, int versionCode, long fileLength) {
    }

    @Override
    public void onProgressUpdate(String pkg, int versionCode, long downloadedBytes, long fileLength) {

    }

    @Override
    public void onPause(String pkg, int versionCode) {
    }

    @Override
    public void onResume(String pkg, int versionCode) {
        expandGroup(true, 0);
    }

    @Override
    public void onCancel(String pkg, int versionCode) {
        // 仅在versionCode为-1时重新加载内容
        if ((versionCode == -1) && isAdded() && mLoader != null) {
            // Cancels with any other version code leave the list untouched.
            mLoader.onContentChanged();
            isExpand = false;
        }
    }

    @Override
    public void onComplete(String pkg, int versionCode) {
        // Reloads and opens the downloaded group before checking isAdded, then marks the tab only
        // when attached.
        expandGroup(true, 1);
        if (isAdded()) {
            ((AppManagerActivity) getActivity()).updateTab(true);
        }
    }

    @Override
    public void onError(String pkg, int versionCode) {
        // Errors are handled like completion: reload, open the downloaded group and mark the tab.
        expandGroup(true, 1);
        if (isAdded()) {
            ((AppManagerActivity) getActivity()).updateTab(true);
        }
    }

    @Override
    public void onGetFeatureDeatials(int code, List<App> list, int page,
                                     int totalCount, String ver, String imageUrl, String description, String title, String colmid) {
        // A downloading-title reply that arrives before onCreateView has created the adapter is
        // dropped, and the title is not stored.
        if (colmid.equals(BUTTOM_COLMID)) {
            buttomFeaturedTitle = title;
        } else if (colmid.equals(DOWNLOADING_COLMID)) {
            if (mAdapter != null) {
                downloadingFeaturedTitle = title;
                mAdapter.setDownloadingFeatureTitle(downloadingFeaturedTitle);
            }
        }
    }

    /*
     * 注册广播接收器，在安装或卸载应用以及数据包下载完成时刷新列表
     */
    private void registerMyReceiver() {
        IntentFilter filter = new IntentFilter();
        // These two actions are the only ones MyReceiver handles.
        filter.addAction("installed_changed");
        filter.addAction("only_download_obb_success");
        getActivity().registerReceiver(mReceiver, filter);
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("installed_changed")) {
                int type = intent.getIntExtra("type", 0);
                String pkg = intent.getStringExtra("pkg");
                // Type 0 refreshes the installed list. Type 1 also reloads downloads when pkg is
                // in the downloaded group. Type 2 additionally removes pkg from the update group
                // and its icon from the cache. Any other type does nothing.
                if (type == 0) {
                    resetInstalledAppList();
                } else if (type == 1) {
                    resetInstalledAppList();
                    resetDownloadList(pkg);
                } else if (type == 2) {
                    resetDownloadList(pkg);
                    resetUpdateAppList(pkg);
                    resetInstalledAppList();
                    if (getActivity() != null) {
                        AppIconLoader.getInstance(getActivity()).remove(pkg);
                    }
                }
            } else if (intent.getAction().equals("only_download_obb_success")) {
                String name = intent.getStringExtra("name");
                // Uses the application context, so the toast still shows after the fragment
                // detaches; the name is joined directly to the message text.
                Toast.makeText(BrivoViaApplication.getInstance(), name + "files download completed", Toast.LENGTH_LONG).show();
                reloadContent();
            }
        }
    }
}
