/*
 * Keeps an in-memory record of each package's install, download and upgrade status as bit flags,
 * and passes every change to registered callbacks through a Handler created on the thread that
 * called init. Status comes from three places: package add/remove broadcasts, download-service
 * callbacks, and a background load that reads installed packages, stored download records and a
 * server query for upgrades. External-storage broadcasts trigger a narrower reload. init must run
 * once before getInstance. Lookups made before the first load ends are queued and answered when it
 * finishes.
 */
package com.brivovia.gamecenter.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.db.DBRecordFetcher;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.util.BusinessUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppStateManager {

    /**
     * Each status is one bit. The writers in this class usually set one status bit and clear the
     * rest, but the load and upgrade passes can combine bits. For example, an installed app with
     * an offered upgrade holds INSTALLED|UPGRADABLE = 0x1|0x40 = 0x41.
     */
    public static class AppState {

        private static final int APP_STATE_INSTALLED = 0x1;
        private static final int APP_STATE_DOWNLOADING = 0x1 << 1;
        private static final int APP_STATE_PAUSED = 0x1 << 2;
        private static final int APP_STATE_COMPLETED = 0x1 << 3;
        private static final int APP_STATE_ERROR = 0x1 << 4;
        private static final int APP_STATE_CANCELLED = 0x1 << 5;
        private static final int APP_STATE_UPGRADABLE = 0x1 << 6;
        private static final int APP_STATE_PREPARE = 0x1 << 7;
        
        public String pkg;
        public int versionCode;
        /**
         * Both stay -1 until a download callback or a stored download record sets them. Package
         * broadcasts and the installed-package pass never touch them.
         */
        public long downloadedBytes = -1;
        public long totalBytes = -1;
        /**
         * The outer class writes this field directly, and it reads and writes the same object
         * across threads without locking.
         */
        private int flags;

        /**
         * versionCode starts at 0. The package-removed branch uses that 0 in its database lookup
         * when the package had no prior state.
         */
        public AppState(String packageName, int flags) {
            pkg = packageName;
            versionCode = 0;
            this.flags = flags;
        }

        /**
         * Returns the raw bit set, so callers can test several bits at once.
         */
        public int getFlags() {
            return flags;
        }

        /**
         * Each predicate tests its own bit alone, so several of them can be true together.
         */
        public boolean isInstalled() {
            return (flags & APP_STATE_INSTALLED) == APP_STATE_INSTALLED;
        }

        public boolean isDownloading() {
            return (flags & APP_STATE_DOWNLOADING) == APP_STATE_DOWNLOADING;
        }

        public boolean isPaused() {
            return (flags & APP_STATE_PAUSED) == APP_STATE_PAUSED;
        }

        public boolean isCompleted() {
            return (flags & APP_STATE_COMPLETED) == APP_STATE_COMPLETED;
        }

        public boolean isError() {
            return (flags & APP_STATE_ERROR) == APP_STATE_ERROR;
        }

        public boolean isCancelled() {
            return (flags & APP_STATE_CANCELLED) == APP_STATE_CANCELLED;
        }

        public boolean isUpgradable() {
            return (flags & APP_STATE_UPGRADABLE) == APP_STATE_UPGRADABLE;
        }
        
        public boolean isPrepare() {
            return (flags & APP_STATE_PREPARE) == APP_STATE_PREPARE;
        }
    }

    public interface OnAppStateChangeCallback {
        void onAppStateChange(String packageName, AppState state);
    }

    /**
     * Guards only instance creation. getInstance reads the field without this lock.
     */
    private static final Object syncObject = new Object();
    private static AppStateManager sInstance = null;

    private Context mContext;
    /**
     * Maps a package name, or the key "all", to its listeners. Soft references let a listener be
     * reclaimed; a cleared entry stays in the list and is skipped when publishing.
     */
    private Map<String, ArrayList<SoftReference<OnAppStateChangeCallback>>> mCallbacks = new HashMap<String, ArrayList<SoftReference<OnAppStateChangeCallback>>>();
    /**
     * Names asked for before the first load set mHasInitFinished. loadAllApps drains them and
     * creates empty states for them.
     */
    private ConcurrentLinkedQueue<String> mPendingPkgs = new ConcurrentLinkedQueue<String>();
    /**
     * Written by the broadcast receivers, the download callbacks and the background loader. The
     * AppState objects are changed in place, and the same object is handed to listeners.
     */
    private ConcurrentHashMap<String, AppState> mStates = new ConcurrentHashMap<String, AppState>();
    /**
     * Set at the end of every loadAllApps call, including the storage-triggered reloads.
     */
    private AtomicBoolean mHasInitFinished = new AtomicBoolean(false);
    /**
     * The no-argument constructor binds to the constructing thread's Looper, so every publish runs
     * on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Keeps the application context so the receivers are not tied to one activity. The receivers
     * and the download callback are registered before the full load starts, so events that arrive
     * during the load are applied to the same map.
     */
    private AppStateManager(Context context) {
        mContext = context.getApplicationContext();

        IntentFilter packageChangeFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageChangeFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageChangeFilter.addDataScheme("package");
        mContext.registerReceiver(mPkgStateReceiver, packageChangeFilter);

        IntentFilter sdcardStateFilter = new IntentFilter();
        sdcardStateFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdcardStateFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        mContext.registerReceiver(mSDCardStateReceiver, sdcardStateFilter);

        DownloadService.registerDownloadStateChangeCallback(mDownloadStateCallback);

        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                loadAllApps(true, true);
            }
        });
    }

    /**
     * Only the first call builds the instance. Contexts passed on later calls are ignored.
     */
    public static void init(Context context) {
        synchronized (syncObject) {
            if (sInstance == null) {
                sInstance = new AppStateManager(context);
            }
        }
    }

    /**
     * Throws until init has run.
     */
    public static AppStateManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You should call init first!");
        }
        return sInstance;
    }

    /**
     * Returns nothing; the answer reaches listeners through publishState. After the first load, an
     * unknown package gets a zero-flag state that is stored and published. Before the load ends,
     * the name is only queued and nothing is published yet.
     */
    public void getAppState(final String packageName) {
        AppState state = mStates.get(packageName);
        if (state == null) {
            if (mHasInitFinished.get()) {
                if (!mStates.containsKey(packageName)) {
                    state = new AppState(packageName, 0);
                    mStates.put(packageName, state);
                }
            } else {
                mPendingPkgs.add(packageName);
            }
        }
        if (state != null) {
            publishState(packageName, state);
        }
    }
    
    /**
     * Reads the map synchronously and never creates an entry. It returns null for packages not
     * seen yet.
     */
    public AppState getAppStateByPkg(String pkg){
        if(mStates != null){
            return mStates.get(pkg);
        }
        return null;
    }

    /**
     * Matches by identity. A cleared reference yields null and so never matches a non-null
     * callback. Returns the first index found, or -1.
     */
    private static int findAppStateChangeCallback(
            ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks,
            OnAppStateChangeCallback callback) {
        int index = 0;
        for (SoftReference<OnAppStateChangeCallback> c : callbacks) {
            if (c.get() == callback) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Adding the same callback object twice for the same name keeps one entry. For a real package
     * name, the current state is published right away, so the new listener gets an initial value
     * (or the name is queued if loading is still running). Listeners on "all" get no replay.
     */
    public void registerOnAppStateChangeCallback(String packageName,
            OnAppStateChangeCallback callback) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks.get(packageName);
        if (callbacks == null) {
            callbacks = new ArrayList<SoftReference<OnAppStateChangeCallback>>();
            mCallbacks.put(packageName, callbacks);
        }
        int index = findAppStateChangeCallback(callbacks, callback);
        if (index == -1) {
            callbacks.add(new SoftReference<AppStateManager.OnAppStateChangeCallback>(callback));
        }

        if (!"all".equals(packageName)) {
            AppState state = mStates.get(packageName);
            if (state == null) {
                if (mHasInitFinished.get()) {
                    state = new AppState(packageName, 0);
                    mStates.put(packageName, state);
                } else {
                    mPendingPkgs.add(packageName);
                }
            }
            if (state != null) {
                publishState(state.pkg, state);
            }
        }
    }

    /**
     * Removes only the first matching entry. The list stays in the map even when it becomes empty.
     */
    public void unregisterOnAppStateChangeCallback(String packageName,
            OnAppStateChangeCallback callback) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks.get(packageName);
        if (callbacks != null) {
            int index = findAppStateChangeCallback(callbacks, callback);
            if (index != -1) {
                callbacks.remove(index);
            }
        }
    }

    /**
     * Posting keeps listener calls on the handler thread and in posting order. The state object is
     * read when the Runnable runs, not when it is posted, so listeners see the newest flags.
     * Per-package listeners run first, then the "all" listeners.
     */
    private void publishState(final String pkg, final AppState newState) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!"all".equals(pkg)) {
                    publishStateUI(pkg, newState);
                }
                publishStateForAllUI(newState);
            }
        });
    }

    private void publishStateUI(String packageName, AppState newState) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks.get(packageName);
        if (callbacks != null) {
            for (SoftReference<OnAppStateChangeCallback> c : callbacks) {
                OnAppStateChangeCallback callback = c.get();
                if (callback != null) {
                    callback.onAppStateChange(newState.pkg, newState);
                }
            }
        }
    }

    private void publishStateForAllUI(AppState newState) {
        ArrayList<SoftReference<OnAppStateChangeCallback>> callbacks = mCallbacks
                .get("all");
        if (callbacks != null) {
            for (SoftReference<OnAppStateChangeCallback> c : callbacks) {
                OnAppStateChangeCallback callback = c.get();
                if (callback != null) {
                    callback.onAppStateChange(newState.pkg, newState);
                }
            }
        }
    }

    /**
     * The package name is the URI's scheme-specific part, e.g. "package:com.example.game" gives
     * "com.example.game". PACKAGE_CHANGED broadcasts match neither branch and change nothing.
     */
    private BroadcastReceiver mPkgStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Uri data = intent.getData();
            String pkg = data.getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                AppState state = mStates.get(pkg);
                if (state == null) {
                    state = new AppState(pkg, 0);
                }
                // Added leaves only INSTALLED set, with the version read from the package manager.
                // During an app update the platform sends removed and then added, so this branch
                // overwrites what the removed branch just set.
                state.versionCode = Util.getVersionCode(mContext, pkg);
                state.flags |= AppState.APP_STATE_INSTALLED;
                state.flags &= ~AppState.APP_STATE_DOWNLOADING;
                state.flags &= ~AppState.APP_STATE_PAUSED;
                state.flags &= ~AppState.APP_STATE_COMPLETED;
                state.flags &= ~AppState.APP_STATE_CANCELLED;
                state.flags &= ~AppState.APP_STATE_ERROR;
                state.flags &= ~AppState.APP_STATE_PREPARE;
                state.flags &= ~AppState.APP_STATE_UPGRADABLE;
                mStates.put(pkg, state);
                publishState(pkg, state);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                AppState state = mStates.get(pkg);
                if (state == null) {
                    state = new AppState(pkg, 0);
                }
                // Removal clears only INSTALLED and keeps any other bits already present.
                state.flags &= ~AppState.APP_STATE_INSTALLED;

                BrivoViaApplication app = BrivoViaApplication.getInstance();
                BrivoViaDAO dao = app.getBrivoViaDAO();
                // If a stored download record matches the package and its last known version, the
                // state is marked COMPLETED. Listeners then see the package as downloaded but not
                // installed.
                DownloadRecord record = dao.getDownloadRecordByPkgNameAndVersionCode(pkg, state.versionCode);
                if(record != null){
                    state.flags |= AppState.APP_STATE_COMPLETED;
                }

                mStates.put(pkg, state);

                publishState(pkg, state);
            }
        }
    };

    /**
     * Runs loadAllApps(false, false) off the main thread. That pass ORs INSTALLED into currently
     * listed packages and keeps download and upgrade bits; it never clears INSTALLED for packages
     * no longer listed.
     */
    private BroadcastReceiver mSDCardStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TaskExecutor.executeTask(new Runnable() {

                @Override
                public void run() {
                    loadAllApps(false, false);
                }
            });
        }
    };

    /**
     * Each method gets or creates the state, records the version, sets exactly one status bit and
     * clears the other seven (INSTALLED and UPGRADABLE included), then stores and publishes. For
     * example, onPause on an installed app with flags 0x1 leaves 0x4.
     */
    private DownloadService.DownloadStateChangeCallback mDownloadStateCallback = new DownloadService.DownloadStateChangeCallback() {

        public void onReceiveFileLength(String pkg, int versionCode, long fileLength) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            // A new file length restarts progress at 0 bytes.
            state.downloadedBytes = 0;
            state.totalBytes = fileLength;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        public void onProgressUpdate(String pkg, int versionCode, long downloadedBytes,
                long fileLength) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            state.downloadedBytes = downloadedBytes;
            state.totalBytes = fileLength;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        // Pause, resume, cancel, complete and error keep the byte counts from the last progress or
        // prepare event.
        public void onPause(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        public void onResume(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        public void onCancel(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        public void onComplete(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        public void onError(String pkg, int versionCode) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        // Prepare is the only non-progress event that also refreshes both byte counts.
        public void onPrepare(String pkg, int versionCode, long downloadedBytes, long fileLength) {
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = versionCode;
            state.flags |= AppState.APP_STATE_PREPARE;
            state.flags &= ~AppState.APP_STATE_PAUSED;
            state.flags &= ~AppState.APP_STATE_DOWNLOADING;
            state.flags &= ~AppState.APP_STATE_COMPLETED;
            state.flags &= ~AppState.APP_STATE_CANCELLED;
            state.flags &= ~AppState.APP_STATE_ERROR;
            state.flags &= ~AppState.APP_STATE_INSTALLED;
            state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            state.downloadedBytes = downloadedBytes;
            state.totalBytes = fileLength;
            mStates.put(pkg, state);
            publishState(pkg, state);
        }
    };

    /**
     * The order matters. Stored download records are applied first, then installed packages are
     * overlaid. When loadDownloadingApps is true, that overlay clears the download bits, so an
     * installed package with a stored record ends up INSTALLED only, but keeps the record's byte
     * counts. A null package list is treated as empty.
     */
    private void loadAllApps(boolean loadDownloadingApps, boolean loadUpgradableApps) {
        List<PackageInfo> apps = Util.getInstalledPackageInfoList(mContext);
        if (apps == null) {
            apps = new ArrayList<PackageInfo>();
        }

        // Stored records clear INSTALLED; the loop below sets it again for packages that are
        // really installed.
        if (loadDownloadingApps) {
            loadDownloadingApps();
        }
        
        for (PackageInfo pi : apps) {
            String pkg = pi.packageName;
            AppState state = mStates.get(pkg);
            if (state == null) {
                state = new AppState(pkg, 0);
            }
            state.versionCode = pi.versionCode;
            state.flags |= AppState.APP_STATE_INSTALLED;
            if (loadDownloadingApps) {
                state.flags &= ~AppState.APP_STATE_DOWNLOADING;
                state.flags &= ~AppState.APP_STATE_PAUSED;
                state.flags &= ~AppState.APP_STATE_COMPLETED;
                state.flags &= ~AppState.APP_STATE_CANCELLED;
                state.flags &= ~AppState.APP_STATE_ERROR;
                state.flags &= ~AppState.APP_STATE_PREPARE;
            }
            if (loadUpgradableApps) {
                state.flags &= ~AppState.APP_STATE_UPGRADABLE;
            }
            mStates.put(pkg, state);
            publishState(pkg, state);
        }

        // After the installed pass, which clears the upgradable bit when upgrades are reloaded.
        if (loadUpgradableApps) {
            loadUpgradableApps(apps);
        }

        // The first drain handles names queued during the passes above. A name that already got a
        // state there was published by that pass and is skipped here.
        while (!mPendingPkgs.isEmpty()) {
            String pkg = mPendingPkgs.remove();
            if (!mStates.containsKey(pkg)) {
                AppState state = new AppState(pkg, 0);
                mStates.put(pkg, state);
                publishState(pkg, state);
            }
        }

        // From this point getAppState creates states itself instead of queuing.
        mHasInitFinished.set(true);

        // Catches names queued between the first drain and the flag being set. Once the flag is
        // true, no more names are added to the queue.
        while (!mPendingPkgs.isEmpty()) {
            String pkg = mPendingPkgs.remove();
            if (!mStates.containsKey(pkg)) {
                AppState state = new AppState(pkg, 0);
                mStates.put(pkg, state);
                publishState(pkg, state);
            }
        }
    }

    /**
     * Sends one {pkgName, versionCode} object per installed package, along with this app's version
     * name, UUID and channel id, and blocks until the reply arrives. Each key of the reply object
     * is treated as a package name. It gains UPGRADABLE without losing other bits, and its
     * versionCode becomes the entry's versionCode when present, so it can hold the offered version
     * rather than the installed one.
     */
    private void loadUpgradableApps(List<PackageInfo> packages) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (PackageInfo pi : packages) {
                JSONObject obj = new JSONObject();
                obj.put("pkgName", pi.packageName);
                obj.put("versionCode", pi.versionCode);
                jsonArray.put(obj);
            }
            JSONObject json = NetService.getUpgradableApps(Util.getVersionName(mContext),
                    Util.getAppUUID(mContext), BusinessUtil.getChannelId(mContext), jsonArray,
                    mContext);

            if (json != null) {
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String pkg = (String) keys.next();
                    AppState state = mStates.get(pkg);
                    if (state == null) {
                        state = new AppState(pkg, 0);
                    }
                    JSONObject entry = json.optJSONObject(pkg);
                    if(entry != null && entry.has("versionCode")){
                        state.versionCode = entry.getInt("versionCode");
                    }
                    state.flags |= AppState.APP_STATE_UPGRADABLE;
                    mStates.put(pkg, state);
                    publishState(pkg, state);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads columns by fixed position, so the cursor's column order must match these indices. The
     * fetcher is called once per row; a later row for the same package overwrites an earlier one
     * and is published again.
     */
    private void loadDownloadingApps() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        BrivoViaDAO dao = app.getBrivoViaDAO();
        dao.loadDownloadRecordList(new DBRecordFetcher() {
            @Override
            public void fetch(Cursor cursor) {
                String pkg = cursor.getString(0);
                int versionCode = cursor.getInt(3);
                long downloadedBytes = cursor.getLong(9);
                long totalBytes = cursor.getLong(10);
                int downloadedState = cursor.getInt(11);
                
                AppState state = mStates.get(pkg);
                if (state == null) {
                    state = new AppState(pkg, 0);
                }
                state.versionCode = versionCode;
                state.downloadedBytes = downloadedBytes;
                state.totalBytes = totalBytes;
                // All eight bits are cleared before one is set from the stored code. A code
                // outside the listed values leaves flags at 0.
                state.flags &= ~AppState.APP_STATE_DOWNLOADING;
                state.flags &= ~AppState.APP_STATE_PAUSED;
                state.flags &= ~AppState.APP_STATE_CANCELLED;
                state.flags &= ~AppState.APP_STATE_COMPLETED;
                state.flags &= ~AppState.APP_STATE_ERROR;
                state.flags &= ~AppState.APP_STATE_INSTALLED;
                state.flags &= ~AppState.APP_STATE_PREPARE;
                state.flags &= ~AppState.APP_STATE_UPGRADABLE;
                // stored download state: 0 prepare, 1 downloading, 2 paused, 3 completed, 4 error
                if (downloadedState == 3) {
                    state.flags |= AppState.APP_STATE_COMPLETED;
                } else if(downloadedState == 1){
                	state.flags |= AppState.APP_STATE_DOWNLOADING;
                }else if(downloadedState == 4){
                	state.flags |= AppState.APP_STATE_ERROR;
                }else if(downloadedState == 0){
                	state.flags |= AppState.APP_STATE_PREPARE;
                }else if(downloadedState == 2){
                    state.flags |= AppState.APP_STATE_PAUSED;
                }
                mStates.put(pkg, state);
                publishState(pkg, state);

            }
        });
    }
}
