/*
 * Tracks which installed apps are games and caches their server-side ids, names and details in
 * shared preferences. Installed packages are screened by isGameCandidate, matched against a local
 * package DAO, and held in a parallel list and map keyed by package name. A background loop
 * started by runRepeatableTasksIfNeeded sends candidate package names to NetService, stores any
 * names it returns, rebuilds the list, and then fetches per-game properties and detail info.
 * Properties are kept as one JSON string under "pref_game_id_info", and its read-modify-write
 * steps share one ReentrantLock. Summary strings of installed apps and game ids are written to
 * preferences only when their hash differs from the stored one.
 */
package com.brivovia.gamecenter.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaPkgsDAO;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.InstalledGameInfo;
import com.brivovia.gamemanager.appmrg.IPkgSizeObserver;
import com.brivovia.gamemanager.appmrg.PkgSize;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstalledGamesHelper {
    public static final String NOTIFICATION_PUSH_START_SERVICE_TYPE = "com.brivovia.gamemanager.notifications.push.start.service";

    /**
     * Kept in step with mInstalledGameMap: the add and remove methods change both, and a rescan
     * swaps both references together.
     */
    private List<InstalledGameInfo> mInstalledGameList = new ArrayList<InstalledGameInfo>();
    private Map<String, InstalledGameInfo> mInstalledGameMap = new HashMap<String, InstalledGameInfo>();
    /**
     * Serializes rewrites of the "pref_game_id_info" JSON and the detail fetch in updateGameInfo,
     * so a later writer does not overwrite another's changes with a stale copy.
     */
    private final ReentrantLock UPDATE_GAME_INFO_JSON_LOCK = new ReentrantLock();
    private BrivoViaApplication mApp;
    private SharedPreferences mPrefs;
    private Set<String> mFilteredPkgNameSet;
    /**
     * Set once a server filter has returned new package names; after that,
     * filterGamesFromInstalledApps stops refreshing properties on every round.
     */
    private boolean mInitGamePropertiesForInstalledGamesForTheFirstTime;
    private boolean mRepeatableTaskRunning;
    private Thread mRepeatableTask;
    private JSONObject mGameInfo;

    public InstalledGamesHelper() {
        mApp = BrivoViaApplication.getInstance();
        mPrefs = Prefs.getSharedPreferences();
        // Wrapped in a synchronized set because the TaskExecutor task adds names while isGame and
        // isGameCandidate may read the set.
        mFilteredPkgNameSet = Collections.synchronizedSet(new HashSet<String>());
        initFilteredPkgNameSet();
    }

    private void initFilteredPkgNameSet() {
        TaskExecutor.executeTask(new Runnable() {

            @Override
            public void run() {
                BufferedReader br = null;
                try {
                    // Reads the gzip-compressed "filteredapps" asset one package name per line; if
                    // reading fails, the names read so far stay in the set.
                    br = new BufferedReader(new InputStreamReader(new GZIPInputStream(mApp.getAssets()
                            .open("filteredapps"))));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        mFilteredPkgNameSet.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Util.closeCloseable(br);
                }
            }

        });
    }

    /**
     * 根据本地数据库中已知的游戏包名列表，找出PackageInfo中是游戏的那些，并保存它们每个应用的属性
     * 
     * @see android.content.pm.PackageManager#getInstalledPackages(int)
     */
    public void initInstalledGameInfoListAndMap() {
        // Builds into fresh collections and swaps the references at the end, so callers holding
        // the old list never see a half-built one.
        List<InstalledGameInfo> installedGameList = new ArrayList<InstalledGameInfo>();
        Map<String, InstalledGameInfo> installedGameMap = new HashMap<String, InstalledGameInfo>();

        BrivoViaPkgsDAO pkgsDao = mApp.getBrivoViaPkgsDAO(true);
        List<PackageInfo> piList = mApp.getPackageManager().getInstalledPackages(0);

        for (final PackageInfo pi : piList) {
            if (isGameCandidate(pi)) {
                if (pkgsDao.existsPkgName(pi.packageName)) {
                    InstalledGameInfo installedGameInfo = new InstalledGameInfo(pi);
                    installedGameList.add(installedGameInfo);
                    installedGameMap.put(pi.packageName, installedGameInfo);
                    initPackageStatsForInstalledGameInfo(installedGameInfo);
                }
            }
        }

        // An empty scan keeps the previous list and map rather than clearing them.
        if (installedGameList.size() > 0) {
            mInstalledGameList = installedGameList;
            mInstalledGameMap = installedGameMap;
        }

        // Properties are applied from the cached JSON before the app-list statistic is taken, and
        // both reuse the same installed-package snapshot.
        initGamePropertiesForInstalledGames();
        takeStatisticForInstalledApps(piList);
    }

    private boolean isGameCandidate(PackageInfo info) {
        String packageName = info.packageName;
        
        // A package qualifies only if it is not a system app, is not in the filtered set, and does
        // not start with any listed vendor prefix or this app's own package name.
        boolean result = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
                && mFilteredPkgNameSet.contains(packageName) == false
                && packageName.startsWith("com.google") == false
                && packageName.startsWith("com.android") == false
                && packageName.startsWith("com.miui") == false
                && packageName.startsWith("com.samsung") == false
                && packageName.startsWith("com.htc") == false
                && packageName.startsWith(mApp.getPackageName()) == false;

        return result;
    }

    private void initPackageStatsForInstalledGameInfo(final InstalledGameInfo installedGameInfo) {
        // The observer stores whatever PackageStats it receives, even when succeeded is false.
        PkgSize.createAndQueryPkgSize(mApp, installedGameInfo.packageInfo.packageName, new IPkgSizeObserver() {

            @Override
            public void onGetSizeCompleted(PackageStats pStats, boolean succeeded) {
                installedGameInfo.mPackageStats = pStats;
            }

        });
    }

    private void initGamePropertiesForInstalledGames() {
        // 初始化其它属性值
        try {
            JSONObject gamePropertiesJsonCollection = new JSONObject(mPrefs.getString("pref_game_id_info",
                    "{}"));
            // Timestamp keys such as "absent_gids_last_update_time" are never package names, so
            // only real game entries match the has() check; any parse error is swallowed and
            // leaves the games unchanged.
            if (gamePropertiesJsonCollection.length() > 0) {
                for (InstalledGameInfo info : getInstalledGameList()) {
                    if (gamePropertiesJsonCollection.has(info.packageInfo.packageName)) {
                        setPropertiesForInstalledGameInfo(gamePropertiesJsonCollection, info);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Throws JSONException if the package entry is not a JSON object; gameId and gameName are
     * overwritten only when their keys are present.
     */
    private void setPropertiesForInstalledGameInfo(JSONObject gamePropertiesJsonCollection,
            InstalledGameInfo installedGameInfo) throws JSONException {
        JSONObject gamePropertiesIson = gamePropertiesJsonCollection
                .getJSONObject(installedGameInfo.packageInfo.packageName);
        if (gamePropertiesIson.has("game_id")) {
            installedGameInfo.gameId = gamePropertiesIson.getInt("game_id");
        }
        if (gamePropertiesIson.has("game_name")) {
            installedGameInfo.gameName = gamePropertiesIson.getString("game_name");
        }
    }

    /**
     * 调用NetService.filterGamesFromPackageArray接口更新游戏列表数据和最后更新时间
     */
    public void filterGamesFromInstalledApps() {
        long now = System.currentTimeMillis();
        // Both values default to 0, so on a first run the difference is always at least the
        // effective time and the server is queried; with an effective time of 3,600,000 ms and a
        // last update 1,000 ms ago, the query is skipped.
        long lastUpdateTime = mPrefs.getLong("pref_pkginfo_last_update_time",
                0L);
        long effectiveTime = mPrefs.getLong("pref_key_pkgs_database_effective_time",
                0L);
        if (now - lastUpdateTime >= effectiveTime) {
            JSONArray pkgArray = new JSONArray();

            List<PackageInfo> piList = mApp.getPackageManager().getInstalledPackages(0);
            for (final PackageInfo pi : piList) {
                if (isGameCandidate(pi)) {
                    pkgArray.put(pi.packageName);
                }
            }

            if (pkgArray.length() > 0) {
                // Only candidate package names are sent, and nothing is sent when there are none.
                JSONObject jsonObject = NetService.filterGamesFromPackageArray(pkgArray, mApp);

                if (jsonObject != null) {
                    try {
                        if (jsonObject.has("pkg_names")) {
                            JSONArray pkgNamesArray = jsonObject.getJSONArray("pkg_names");

                            if (pkgNamesArray.length() > 0) {
                                // 将上一次新增的包名数据保存在数据库
                                mApp.getBrivoViaPkgsDAO(true).addPkgNameArray(pkgNamesArray);

                                initInstalledGameInfoListAndMap();
                                mInitGamePropertiesForInstalledGamesForTheFirstTime = true;
                                initPropertiesForInstalledGames();
                            }
                        }

                        // The timestamp is advanced only when the response carries
                        // "effective_time", so a response without it lets the next round query
                        // again.
                        if (jsonObject.has("effective_time")) {
                            Prefs.putObj("pref_key_pkgs_database_effective_time",
                                    Long.valueOf(jsonObject.getLong("effective_time")));
                            Prefs.putObj("pref_pkginfo_last_update_time", Long.valueOf(now));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Until a filter round has returned new names, properties are refreshed on every call,
        // including rounds where the server was not queried.
        if (!mInitGamePropertiesForInstalledGamesForTheFirstTime) {
            initPropertiesForInstalledGames();
        }
    }

	/**
	 * The statistic covers every installed package, not just games, as "label_package_versionCode"
	 * entries joined by '|'.
	 */
	private void takeStatisticForInstalledApps(List<PackageInfo> piList) {
		PackageManager pm = mApp.getPackageManager();

		StringBuilder appListBuffer = new StringBuilder("00_applist`");
		for (PackageInfo pi : piList) {
			try {
				appListBuffer.append(pm.getApplicationLabel(pi.applicationInfo)).append('_')
						.append(pi.packageName).append('_').append(pi.versionCode).append('|');
			} catch (Exception e) {
			}
		}

		if (appListBuffer.lastIndexOf("|") != -1) {
			// The trailing '|' becomes '`' and another '`' is added, e.g.
			// "00_applist`A_a.b_3|B_c.d_1|" becomes "00_applist`A_a.b_3|B_c.d_1``"; with no
			// entries the result is "00_applist```".
			appListBuffer.setCharAt(appListBuffer.length() - 1, '`');
			appListBuffer.append('`');
		} else {
			appListBuffer.append("``");
		}

		String appList = appListBuffer.toString();
		String oldAppList = mPrefs.getString("pref_applist", null);

		// Compares hash codes only, and writes the preference when they differ or nothing was
		// stored.
		if (oldAppList == null || oldAppList.hashCode() != appList.hashCode()) {
			Prefs.putObj("pref_applist", appList);
		}
	}

    /**
     * 调用NetService.getGamePropertiesForInstalledGames接口获取游戏属性值，并保存在共享属性数据中
     */
	private void initPropertiesForInstalledGames() {
		// The whole refresh runs only after the user-guide flag for the current version code is
		// true; otherwise nothing is fetched and no broadcast is sent.
		int appVersionCode = Util.getVersionCode(mApp.getApplicationContext());
		String keyStr = "pref_key_user_guide_" + appVersionCode;
		if (Prefs.getSharedPreferences().getBoolean(keyStr, false) == true) {
			try {
				UPDATE_GAME_INFO_JSON_LOCK.lock();
				
	            long now = System.currentTimeMillis();
	            String absentGameIdsLastUpdateTimeKey = "absent_gids_last_update_time";
	            String existingGameIdsLastUpdateTimeKey = "existing_gids_last_update_time";
	            JSONObject gamePropertiesJsonCollection = new JSONObject(mPrefs.getString(
	                    "pref_game_id_info", "{}"));
	            JSONObject candidateInstalledGames = new JSONObject();
	            // collectGameCandidates fills candidateInstalledGames as a side effect and returns
	            // the merge mode used below.
	            int type = collectGameCandidates(gamePropertiesJsonCollection, candidateInstalledGames,
	                    absentGameIdsLastUpdateTimeKey, existingGameIdsLastUpdateTimeKey, now);
	
	            // 没有候选游戏并且是第一次就显示消息，但是没有新游戏，获取一下消息
	            if (candidateInstalledGames.length() <= 0) {
	                boolean bFirstTime = mPrefs.getBoolean("pre_key_first_time_for_msg",
	                        true);
	                // With no candidates, the server is called once with an empty object so that
	                // its message can be shown; the flag stops later empty rounds from calling
	                // again.
	                if (bFirstTime) {
	                    Prefs.putObj("pre_key_first_time_for_msg", Boolean.valueOf(false));
	                    JSONObject msgJson = NetService.getGamePropertiesForInstalledGames(mApp,
	                            candidateInstalledGames);
	                    if (msgJson != null && msgJson.length() > 0) {
	                        Util.addMsgNotification(mApp.getApplicationContext(), msgJson);
	                    }
	                }
	                // Returning from inside the try still runs the finally block, so the lock is
	                // released and the push-service broadcast goes out on every path.
	                return;
	            }
	
	            JSONObject newGamePropertiesJson = NetService.getGamePropertiesForInstalledGames(mApp,
	                    candidateInstalledGames);
	            if (newGamePropertiesJson == null || newGamePropertiesJson.length() <= 0) {
	                return;
	            }
	
	            // Mode 0 replaces the whole collection with the response and stamps both refresh
	            // times; mode 1 merges and stamps only the absent-id time; mode 2 merges without
	            // touching either time.
	            if (type == 0) {
	                gamePropertiesJsonCollection = newGamePropertiesJson;
	                gamePropertiesJsonCollection.put(absentGameIdsLastUpdateTimeKey, System.currentTimeMillis());
	                gamePropertiesJsonCollection.put(existingGameIdsLastUpdateTimeKey, System.currentTimeMillis());
	            } else {
	                for (Iterator<String> it = newGamePropertiesJson.keys(); it.hasNext();) {
	                    String key = it.next();
	                    gamePropertiesJsonCollection.put(key, newGamePropertiesJson.get(key));
	                }
	
	                if (type == 1) {
	                    gamePropertiesJsonCollection.put(absentGameIdsLastUpdateTimeKey, System.currentTimeMillis());
	                }
	            }
	            
	            StringBuilder gameListBuffer = new StringBuilder("00_gamelist`");
	            // Re-applies properties to each installed game and collects ids other than -1,
	            // which marks a game without a server id, e.g. ids 12 and 34 give
	            // "00_gamelist`12_34_".
	            for (InstalledGameInfo info : getInstalledGameList()) {
	                if (gamePropertiesJsonCollection.has(info.packageInfo.packageName)) {
	                    setPropertiesForInstalledGameInfo(gamePropertiesJsonCollection, info);
	                    if (info.gameId != -1) {
	                    	gameListBuffer.append(info.gameId).append('_');
	                    }
	                }
	            }
	
	            // The collection is stored before the statistic and notification steps, so a
	            // failure in those steps does not lose the merged data.
	            Prefs.putObj("pref_game_id_info", gamePropertiesJsonCollection.toString());
	
	            takeStatisticsForGameListIfNeeded(gameListBuffer);
	            
	            Prefs.putObj("pre_key_first_time_for_msg", Boolean.valueOf(false));
	
	            Util.addMsgNotification(mApp.getApplicationContext(), newGamePropertiesJson);
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	        	UPDATE_GAME_INFO_JSON_LOCK.unlock();
	        	broadcastForNotificationPushService();
	        }
		}

    }

	private void takeStatisticsForGameListIfNeeded(StringBuilder gameListBuffer) {
		if (gameListBuffer.lastIndexOf("_") != -1) {
			// The trailing '_' becomes '`' and another '`' is added, so "00_gamelist`12_34_"
			// becomes "00_gamelist`12_34``".
			gameListBuffer.setCharAt(gameListBuffer.length() - 1, '`');
			gameListBuffer.append('`');
		} else {
			gameListBuffer.append("``");
		}

		String gameList = gameListBuffer.toString();
		String oldGameList = mPrefs.getString("pref_gamelist", null);

		if (oldGameList == null
				|| oldGameList.hashCode() != gameList.hashCode()) {
			Prefs.putObj("pref_gamelist", gameList);
		}
	}

	private void broadcastForNotificationPushService() {
		// Records the start time before sending an implicit broadcast whose action is
		// NOTIFICATION_PUSH_START_SERVICE_TYPE.
		Prefs.putObj("pre_key_client_start_up_last_time", Long.valueOf(new Date().getTime()));
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_PUSH_START_SERVICE_TYPE);
        mApp.sendBroadcast(intent);
	}

    /**
     * 收集候选游戏
     * @return 0: 重新收集，1: 收集不存在的，2: 按周期收集不存在的
     */
    private int collectGameCandidates(JSONObject gamePropertiesJsonCollection, JSONObject candidateInstalledGames,
            String absentGameIdsLastUpdateTimeKey, String existingGameIdsLastUpdateTimeKey, long now)
            throws JSONException {
        int type;
        // Mode 0 (collect every game) applies when the existing-id stamp is missing or at least
        // "max_effective_time" old; a present stamp with a missing "max_effective_time" makes
        // getLong throw, and the caller catches it.
        if (gamePropertiesJsonCollection.has(existingGameIdsLastUpdateTimeKey)
                && now - gamePropertiesJsonCollection.getLong(existingGameIdsLastUpdateTimeKey) < gamePropertiesJsonCollection
                        .getLong("max_effective_time")) {
            // With a max of 86,400,000 ms and an existing stamp one hour old, this branch is
            // reached; a "min_effective_time" of 3,600,000 ms and an absent stamp 30 minutes old
            // then choose mode 2.
            if (gamePropertiesJsonCollection.has(absentGameIdsLastUpdateTimeKey)
                    && now - gamePropertiesJsonCollection.getLong(absentGameIdsLastUpdateTimeKey) < gamePropertiesJsonCollection
                            .getLong("min_effective_time")) {
                // 未到“不存在ID游戏查询最小时间间隔”，只收集尚无记录的游戏
                for (InstalledGameInfo info : getInstalledGameList()) {
                    // Mode 2 asks only about games that have no entry in the collection yet.
                    if (gamePropertiesJsonCollection.has(info.packageInfo.packageName) == false) {
                        candidateInstalledGames.put(info.packageInfo.packageName,
                                createInstalledGameInfoJSONObject(info));
                    }
                }
                type = 2;
            } else {
                // “不存在ID游戏查询最小时间间隔到”，增量更新
                for (InstalledGameInfo info : getInstalledGameList()) {
                    if (gamePropertiesJsonCollection.has(info.packageInfo.packageName) == false) {
                        candidateInstalledGames.put(info.packageInfo.packageName,
                                createInstalledGameInfoJSONObject(info));
                        continue;
                    }

                    // 获取json数据
                    JSONObject gameInfoJson = gamePropertiesJsonCollection.getJSONObject(info.packageInfo.packageName);
                    // 检查数据是否有效
                    if (gameInfoJson.has("game_id")) {
                        int gameId = gameInfoJson.getInt("game_id");
                        // 当前游戏的属性被标记为无效，需要重新获取
                        if (gameId == -1) {
                            candidateInstalledGames.put(info.packageInfo.packageName,
                                    createInstalledGameInfoJSONObject(info));
                        }
                    }
                }
                type = 1;
            }
        } else {
            // 收集所有
            for (InstalledGameInfo info : getInstalledGameList()) {
                candidateInstalledGames.put(info.packageInfo.packageName, createInstalledGameInfoJSONObject(info));
            }
            type = 0;
        }

        return type;
    }

    /**
     * 向游戏信息集合中添加游戏信息
     * 
     * @param pkgName 包名
     * @param gameId 游戏ID
     * @param gameName 游戏名称
     */
    public void addGameInfoJsonToCollection(final String pkgName, final int gameId, final String gameName) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("game_id", gameId);
            jsonObject.put("game_name", gameName);

            // tryLock lets the write happen at once when the lock is free or already held by this
            // thread; otherwise the write is handed to a task that waits for the lock.
            if (UPDATE_GAME_INFO_JSON_LOCK.tryLock()) {
				try {
					updateGameInfoJsonCollection(pkgName, jsonObject);
				} finally {
					UPDATE_GAME_INFO_JSON_LOCK.unlock();
				}
			} else {
				TaskExecutor.executeTask(new Runnable() {

					@Override
					public void run() {
						UPDATE_GAME_INFO_JSON_LOCK.lock();
						try {
							updateGameInfoJsonCollection(pkgName, jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							UPDATE_GAME_INFO_JSON_LOCK.unlock();
						}
					}
				});
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void updateGameInfoJsonCollection(String pkgName, JSONObject jsonObject) throws JSONException {
		// Rereads the stored collection under the lock, so entries written by a refresh that just
		// finished are kept.
		JSONObject gameInfoJsonCollection = new JSONObject(mPrefs.getString("pref_game_id_info",
		        "{}"));
		gameInfoJsonCollection.put(pkgName, jsonObject);
		Prefs.putObj("pref_game_id_info", gameInfoJsonCollection.toString());
	}

    private JSONObject createInstalledGameInfoJSONObject(InstalledGameInfo info) throws JSONException {
        JSONObject installedGameInfoJson = new JSONObject();
        // Sends the APK file's length as the size; File.length() gives 0 when the file cannot be
        // read.
        File apkFile = new File(info.packageInfo.applicationInfo.sourceDir);
        String ch = BusinessUtil.getChannelId(mApp, info.packageInfo.packageName);
        installedGameInfoJson.put("file_size", apkFile.length());
        installedGameInfoJson.put("ch", ch);
        return installedGameInfoJson;
    }

    public void updateGameInfo(boolean force) {
        long lastUpdateTime = mPrefs.getLong("pref_game_info_last_update_time",
                0L);
        // 本地已有游戏ID记录时
        if (mPrefs.contains("pref_game_id_info")) {
            // 检查数据更新间隔为2小时
            if (force || System.currentTimeMillis() - lastUpdateTime > 2 * 1 * 60 * 60 * 1000) {
                TaskExecutor.executeTask(new Runnable() {

                    @Override
                    public void run() {
					try {
						UPDATE_GAME_INFO_JSON_LOCK.lock();

						JSONArray jsonArray = new JSONArray();
						// Only games with a server id (not -1) are requested; if none have one, no
						// call is made and the update time stays unchanged.
						for (InstalledGameInfo item : mInstalledGameList) {
							if (item.gameId != -1) {
								jsonArray.put(item.gameId);
							}
						}
						if (jsonArray.length() > 0) {
							JSONObject gameInfoObject = NetService.getGameInfo(jsonArray, mApp);
							if (gameInfoObject != null) {
								Prefs.putObj("pref_game_info", gameInfoObject.toString());
								// The update time advances only when NetService returns an object,
								// so a failed fetch is retried on the next round.
								Prefs.putObj("pref_game_info_last_update_time", Long.valueOf(System.currentTimeMillis()));
								mGameInfo = gameInfoObject;
							}
						}
					} finally {
						UPDATE_GAME_INFO_JSON_LOCK.unlock();
					}
                    }

                });
            }
        }
    }

    public JSONObject getGameInfo() {
        // An empty cached object is treated like a missing one, so the preference is reread on
        // every call until it holds data; if parsing fails, the earlier value is returned
        // unchanged.
        if (mGameInfo == null || mGameInfo.length() < 1) {
            String gameInfoStr = mPrefs.getString("pref_game_info", null);
            if (gameInfoStr != null) {
                try {
                    mGameInfo = new JSONObject(gameInfoStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mGameInfo = new JSONObject();
            }
        }
        return mGameInfo;
    }

    public List<InstalledGameInfo> getInstalledGameList() {
        return mInstalledGameList;
    }

    public Map<String, InstalledGameInfo> getInstalledGameListMap() {
        return mInstalledGameMap;
    }

    /**
     * @param packageName
     * @return 可能返回null
     */
    public InstalledGameInfo getInstalledGameByPackageName(String packageName) {
        // Returns null for packages not in the map.
        return mInstalledGameMap.get(packageName);
    }

    public InstalledGameInfo removeInstalledGameByPackageName(String packageName) {
        InstalledGameInfo installedGameInfo = mInstalledGameMap.remove(packageName);
        if (installedGameInfo != null) {
            // The list entry is removed only when the map held the package, which keeps both
            // collections in step.
            mInstalledGameList.remove(installedGameInfo);
        }
        return installedGameInfo;
    }

    public boolean isGame(String packageName) {
        BrivoViaPkgsDAO pkgsDao = mApp.getBrivoViaPkgsDAO(false);
        boolean result;

        // A package counts as a game if it is already mapped, or the DAO knows it and it is not
        // this app; the DAO may be null here and is then skipped, and filtered names never count.
        result = mInstalledGameMap.containsKey(packageName)
                || (pkgsDao != null && pkgsDao.existsPkgName(packageName) && mApp.getPackageName().equals(
                        packageName) == false);

        return result && mFilteredPkgNameSet.contains(packageName) == false;
    }

    public void addInstalledGameByPackageName(InstalledGameInfo installedGameInfo) {
        // put replaces any map entry for the same package, so the map keeps one object per package
        // name.
        if (mInstalledGameMap.containsKey(installedGameInfo.packageInfo.packageName)) {
            mInstalledGameList.remove(installedGameInfo);
        }
        mInstalledGameList.add(installedGameInfo);
        mInstalledGameMap.put(installedGameInfo.packageInfo.packageName, installedGameInfo);
    }

    public void runRepeatableTasksIfNeeded() {
        // The flag stops a second loop from starting while one is running; reset clears it.
        if (mRepeatableTaskRunning == false) {
            mRepeatableTaskRunning = true;

            mRepeatableTask = new Thread() {

                @Override
                public void run() {
                    while (mRepeatableTaskRunning) {
                        try {
                            // Network work is skipped when the network is unavailable, but the
                            // sleep still runs, so the next check comes five minutes (300,000 ms)
                            // later.
                            if (mApp.getNetworkState() != NetworkState.UNAVAILABLE) {
                                filterGamesFromInstalledApps();
                                if (getInstalledGameList().size() > 0) {
                                    updateGameInfo(false);
                                }
                            }
                            // 5分钟循环
                            Thread.sleep(5 * 60 * 1000);
                        } catch (InterruptedException e) {
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            };
            mRepeatableTask.setName("RepeatableTask");
            mRepeatableTask.setPriority(Thread.MIN_PRIORITY);
            mRepeatableTask.start();
        }
    }

    public void reset() {
        // Clearing the flag before the interrupt ensures the woken thread sees it false and leaves
        // its loop.
        if (mRepeatableTaskRunning) {
            mRepeatableTaskRunning = false;
            if (mRepeatableTask != null) {
                mRepeatableTask.interrupt();
                mRepeatableTask = null;
            }
        }
    }

    /**
     * Linear scan of the installed list; calling it with -1 matches any game that has no server
     * id.
     */
    public boolean hasGame(int gameId) {
        for (InstalledGameInfo info : mInstalledGameList) {
            if (info.gameId == gameId) {
                return true;
            }
        }
        return false;
    }
}
