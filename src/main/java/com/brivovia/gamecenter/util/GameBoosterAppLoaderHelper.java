/*
 * Keeps two in-memory app lists for the game booster: every installed app, and the apps admitted
 * to boosting. Work starts in the constructor, which registers a package receiver and requests a
 * filter dictionary; the callback loads that dictionary (or the bundled asset lists) and runs
 * loadContent on a worker thread. loadContent classifies stored rows by status, filters new
 * candidates by package name and app-name keywords, moves popular games to the front, and asks the
 * server which candidates are games. Install and uninstall broadcasts then patch both lists, and
 * every change is persisted through the DAO and announced with "gamebooster_changed" or
 * "installed_changed" broadcasts.
 */
package com.brivovia.gamecenter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.GameBoosterAppDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.AppInfo;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.model.GameBoosterDictionary;
import com.brivovia.gamecenter.network.NetService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONObject;

public class GameBoosterAppLoaderHelper implements Api.OnGetBoosterDictionaryCallback{

	private Context mContext;

	/**
	 * Apps shown as boosted; loadContent fills it from stored status-1 rows and then appends newly
	 * accepted candidates.
	 */
	private ArrayList<GameBoosterAPP> mGameBoosterAppList;

	/**
	 * Declared as AppInfo, but loadContent stores GameBoosterAPP instances here, so GameBoosterAPP
	 * must be an AppInfo subtype.
	 */
	private ArrayList<AppInfo> mInstalledAppList;

	private PackageReceiver mPkgStateReceiver;

	private GameBoosterDictionary mGameBoosterDictionary;

	private GameBoosterAppDAO mDao;
	
	/**
	 * Versions sent with the dictionary request; they start empty and the callback overwrites each
	 * one only with a non-empty value.
	 */
	private String mVer;
	private String mAfkVer;
	private String mAfpVer;
	private String mHpVer;
	/**
	 * Becomes true on the UI thread once the first dictionary-driven loadContent has finished.
	 */
	private boolean isAppFilterd;
	
	/**
	 * 构造函数
	 */
	public GameBoosterAppLoaderHelper(Context context) {
		mGameBoosterAppList = new ArrayList<GameBoosterAPP>();
		mInstalledAppList = new ArrayList<AppInfo>();
		mPkgStateReceiver = new PackageReceiver();
		mVer = "";
		mAfkVer = "";
		mAfpVer = "";
		mHpVer = "";
		mContext = context;
		mGameBoosterDictionary = new GameBoosterDictionary();
		Api api = new Api(context, BrivoViaApplication.getInstance().getCustomUA());
		mDao = new GameBoosterAppDAO(BrivoViaDBHelper.getInstance(context));
		// The receiver is registered before any list is loaded, so install or remove events may
		// arrive before the first load.
		registerReceiver();
		//加载样本数据
		api.registerOnGetBoosterDictionaryCallback(this);
		// The callback is registered first so it is in place before the request is issued; the
		// callback is what starts the first loadContent.
		api.getBoosterDictionary(context, mVer, mAfkVer, mAfpVer, mHpVer);
		
	}

	/**
	 * 得到手机游戏加速的应用列表，所有被添加到加速的应用都包含在该列表内
	 */
	public List<GameBoosterAPP> getGameBoosterAppList() {
		return mGameBoosterAppList;
	}

	/**
	 * 加载内容
	 */
	private void loadContent() {
		
		// Both lists are rebuilt from scratch; with no installed packages the method returns here,
		// leaving them empty, with no broadcast and no timestamp refresh.
		mGameBoosterAppList.clear();
		mInstalledAppList.clear();
		List<PackageInfo> apps = Util.getInstalledPackageInfoList(mContext);
		if (apps == null || apps.size() == 0) {
			return;
		}
		 //1.首先从包管理器中加载本地已安装的游戏信息，其中包括gameboosterappinfo
        for (PackageInfo packageInfo : apps) {
            GameBoosterAPP gameBoosterAPP = Util.getGameBoosterAPPInfo(mContext, packageInfo);
            if (gameBoosterAPP != null) {
            	mInstalledAppList.add(gameBoosterAPP);
            		// Each installed app that Util maps to a GameBoosterAPP is written to the DAO,
            		// so new installs appear among the rows read back below.
            		mDao.addGameBoosterApp(gameBoosterAPP);
            }
        }
		// Scratch list reused by each filtering pass, and cleared after each removeAll.
		List<GameBoosterAPP> tempList = new ArrayList<GameBoosterAPP>();
		
		List<GameBoosterAPP> tempGameBoosterAppList = new ArrayList<GameBoosterAPP>();
		//2.从数据库中加载增强appInfo,用户手动添加或删除的已调整过的游戏状态
		List<GameBoosterAPP> dbList = mDao.getGameBoosterAppList(mContext);
		if (dbList != null && dbList.size() > 0) {
			for (GameBoosterAPP gameBoosterAPP : dbList) {
				// Status 0 rows are unclassified candidates and status 1 rows are already boosted;
				// status 2 rows are left out of both lists.
				if (gameBoosterAPP.getStatus() == 0) {
					tempGameBoosterAppList.add(gameBoosterAPP);
				} else if (gameBoosterAPP.getStatus() == 1) {//自动添加的游戏
					mGameBoosterAppList.add(gameBoosterAPP);
				}
			}
		}
		
		// The installed list is complete at this point, so type 0 is sent with an empty package
		// before any filtering or network call.
		sendInstallAppBroadcast(0,"");
		if (tempGameBoosterAppList.size() == 0) {
			//更新列表
			sendGameBoosterAppBroadcast();
			//刷新一次最后加载时间
			Prefs.putObj("pref_booster_load_timestamp", System.currentTimeMillis());
		} else {
			//根据本地过滤关键字过滤
			for (GameBoosterAPP gameBoosterAPP : tempGameBoosterAppList) {
				// A candidate is dropped if its package is in the dictionary, or if its lowercased
				// label contains any keyword; keywords are lowercased when read from assets. For
				// example, the label "Emoji Keyboard" becomes "emoji keyboard" and matches the
				// keyword "keyboard".
				if (mGameBoosterDictionary.getPackageNames().contains(gameBoosterAPP.getPackageName())) {
					mDao.removeGameBoosterApp(gameBoosterAPP);
					tempList.add(gameBoosterAPP);
				} else {
					for (String appName : mGameBoosterDictionary.getAppNames()) {
						String tempName = gameBoosterAPP.getAppName().toLowerCase();
						if (tempName.contains(appName)) {
							mDao.removeGameBoosterApp(gameBoosterAPP);
							tempList.add(gameBoosterAPP);
							break;
						}
					}
				}
			}
			
			// Removed after the loop, not inside it, because removing during the for-each would
			// break the iteration.
			tempGameBoosterAppList.removeAll(tempList);
			tempList.clear();
			
			if (tempGameBoosterAppList.size() != 0) {
				
				//将热门游戏放在列表的最前面
				for (GameBoosterAPP gameBoosterAPP : tempGameBoosterAppList) {
					if (mGameBoosterDictionary.getPopularGames().contains(gameBoosterAPP.getPackageName())) {
						gameBoosterAPP.setPopular(1);
						mDao.updateGameBoosterAppStatus(gameBoosterAPP);
						tempList.add(gameBoosterAPP);
					}
				}
				
				tempGameBoosterAppList.removeAll(tempList);
				// Popular candidates move to the front in their existing order: for candidates [a,
				// p, b, q] with p and q popular, the list becomes [p, q, a, b].
				tempGameBoosterAppList.addAll(0,tempList);
				tempList.clear();
				
				/**
				 * 将过滤后的数据上传服务器过滤
				 */
				JSONObject jsonObject = new JSONObject();
				
				StringBuilder pkgs = new StringBuilder();
				// Joins packages with "|", with no trailing separator: [a, b, c] becomes "a|b|c".
				for(int i=0;i<tempGameBoosterAppList.size();i++){
					pkgs.append(tempGameBoosterAppList.get(i).getPackageName());
					if(i != tempGameBoosterAppList.size() - 1){
						pkgs.append("|");
					}
				}
				RecommSysHelper.init();
				boolean flag = false;
				try {
					jsonObject.put("applist", pkgs.toString());
					// The reply's data.gmlist is a comma-separated list of packages to accept;
					// data.category is a comma-separated list of categories, each passed to
					// RecommSysHelper.
					JSONObject responseObj = NetService.getFilterGamePkgs(jsonObject, mContext);
					if (responseObj != null && responseObj.has("data")) {
						JSONObject resultObj = responseObj.getJSONObject("data");
						String result = resultObj.optString("gmlist");
						if (!TextUtils.isEmpty(result)) {
							String[] filterpkgs = result.split(",");
							for (String pkg : filterpkgs) {
								for (GameBoosterAPP gameBoosterAPP : tempGameBoosterAppList) {
									if (gameBoosterAPP.getPackageName().equals(pkg)) {
										gameBoosterAPP.setStatus(1);
									}
								}
							}
						}
						String categoryResult = resultObj.optString("category");
						if (!TextUtils.isEmpty(categoryResult)) {
							String[] categorys = categoryResult.split(",");
							for (String category : categorys) {
								RecommSysHelper.putCategoryScore(category, "score_first_app_init");
							}
						}
					} else {
						// flag marks that the server gave no usable answer, whether there was no
						// "data" key or an exception was thrown.
						flag = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					flag = true;
				}
				
				// With a server answer, candidates missing from gmlist get status 2 and are
				// dropped. Without one, all candidates get status 1. Example: for [a, b, c] and
				// gmlist "a,c", b is dropped; if the request failed, all three are kept. Every
				// candidate's status is written back.
				for (GameBoosterAPP gameBoosterAPP : tempGameBoosterAppList) {
					if (gameBoosterAPP.getStatus() != 1) {
						if (!flag) {
							gameBoosterAPP.setStatus(2);
							tempList.add(gameBoosterAPP);
						} else {
							gameBoosterAPP.setStatus(1);
						}
					}
					
					mDao.updateGameBoosterAppStatus(gameBoosterAPP);
				}
				
				tempGameBoosterAppList.removeAll(tempList);
				tempList.clear();
				
				// Accepted candidates go after the rows that were already status 1.
				mGameBoosterAppList.addAll(tempGameBoosterAppList);
				// 更新列表
				sendGameBoosterAppBroadcast();
				//刷新一次最后加载时间
				Prefs.putObj("pref_booster_load_timestamp", System.currentTimeMillis());
				
				tempGameBoosterAppList.clear();
			} else {
				//更新列表
				sendGameBoosterAppBroadcast();
				//刷新一次最后加载时间
				Prefs.putObj("pref_booster_load_timestamp", System.currentTimeMillis());
			}
		}
		
	}

	/**
	 * 注册系统应用安装卸载广播
	 */
	private void registerReceiver(){
		IntentFilter pkgFilter;
		pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		pkgFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		pkgFilter.addDataScheme("package");
		mContext.registerReceiver(mPkgStateReceiver, pkgFilter);
	}


	public void unregisterReceiver(){
		mContext.unregisterReceiver(mPkgStateReceiver);
	}
	
	/**
	 * 监听应用变化广播的接收器
	 */
	private class PackageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String dataString = intent.getDataString();
			// The data string has the form "package:com.example.game"; the text after the first
			// colon is the package name. ACTION_PACKAGE_CHANGED passes the filter but is ignored
			// here.
			String pkg = dataString.substring(dataString.indexOf(":") + 1,
					dataString.length());
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)){
				// 安装应用
				handleAppInstalled(pkg);
			}else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)){
				// 卸载应用
				handleAppUninstalled(pkg);
			}

		}
	}

	/**
	 * 处理新安装好的应用程序，如果这个应用可以启动且未被过滤，就将该应用加入到加速的应用列表中来
	 */
	private void handleAppInstalled(final String pkg) {
		TaskExecutor.executeTask(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Only launchable apps are considered, and the lookups and network call run
					// off the UI thread.
					if(Util.isAPPCanLaunch(mContext, pkg)){
						final AppInfo info = Util.getAppInfo(BrivoViaApplication.getInstance(), pkg);
						// The lists are read and changed on the UI thread only.
						TaskExecutor.runTaskOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(info != null){
									mInstalledAppList.add(0, info);
								}
								sendInstallAppBroadcast(1,pkg);
							}
						});
						// The app is then checked in order: label keywords, then the dictionary
						// package list, then the server. A match in either local check stores it
						// as status 2 without a network call.
						PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(pkg, 0);
						GameBoosterAPP gameBoosterAPP = Util.getGameBoosterAPPInfo(mContext, packageInfo);
						if (packageInfo != null && gameBoosterAPP != null) {
							ApplicationInfo appInfo = packageInfo.applicationInfo;
							String label = appInfo.loadLabel(mContext.getPackageManager()).toString();
							boolean flag = true;
							for (String appName : mGameBoosterDictionary.getAppNames()) {
								String tempName = label.toLowerCase();
								if (tempName.contains(appName)) {//如果应用名称中包含过滤关键字直接过滤
									flag = false;
									gameBoosterAPP.setStatus(2);
									mDao.addGameBoosterApp(gameBoosterAPP);
									break;
								}
							}
							if (flag) {
								for (String packgeName : mGameBoosterDictionary.getPackageNames()) {
									if (packgeName.equals(pkg)) {
										flag = false;
										gameBoosterAPP.setStatus(2);
										mDao.addGameBoosterApp(gameBoosterAPP);
										break;
									}
								}
								if (flag) {
									try {
										
										/**
										 * 将过滤后的数据上传服务器过滤
										 */
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("applist", pkg);
										JSONObject responseObj = NetService.getFilterGamePkgs(jsonObject, mContext);
										if (responseObj != null && responseObj.has("data")) {
											JSONObject resultObj = responseObj.getJSONObject("data");
											// getString throws if "gmlist" is absent; the catch
											// below then admits the app. The app is accepted only
											// when gmlist equals this single package exactly.
											String result = resultObj.getString("gmlist");
											if (!TextUtils.isEmpty(result) && result.equals(pkg)) {
												addGameBoosterToList(gameBoosterAPP);
												String categoryResult = resultObj.optString("category");
												if (!TextUtils.isEmpty(categoryResult)) {
													String[] categorys = categoryResult.split(",");
													for (String category : categorys) {
														RecommSysHelper.putCategoryScore(category, "score_first_app_init");
													}
												}
											} else {
												gameBoosterAPP.setStatus(2);
												mDao.addGameBoosterApp(gameBoosterAPP);
												sendGameBoosterAppBroadcast();
											}
										} else {
											// A reply with no "data" key admits the app, as the
											// failure path does.
											addGameBoosterToList(gameBoosterAPP);
										}
									} catch (Exception e) {
										e.printStackTrace();
										addGameBoosterToList(gameBoosterAPP);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Marks the app popular if listed, stores it as status 1, then puts it at the front of the
	 * boosted list on the UI thread before broadcasting.
	 */
	private void addGameBoosterToList(final GameBoosterAPP gameBoosterAPP) {
		if (mGameBoosterDictionary.getPopularGames().contains(gameBoosterAPP.getPackageName())) {
			gameBoosterAPP.setPopular(1);
		}
		gameBoosterAPP.setStatus(1);
		mDao.addGameBoosterApp(gameBoosterAPP);
		TaskExecutor.runTaskOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 更新列表
				mGameBoosterAppList.add(0,gameBoosterAPP);
				sendGameBoosterAppBroadcast();
			}
		});

	}

	/**
	 * 处理卸载的应用
	 */
	private void handleAppUninstalled(String pkg) {
		// 删除数据库中的对象
		mDao.deleteGameBoosterApp(pkg);
		// Only the first entry with a matching package is removed from each list, because of the
		// break; the boosted-list change is broadcast before the installed-list one.
		ArrayList<GameBoosterAPP> tempGameBoosterAPPs = new ArrayList<GameBoosterAPP>();
		for (GameBoosterAPP gameBoosterAPP : mGameBoosterAppList) {
			if (gameBoosterAPP.getPackageName().equals(pkg)) {
				tempGameBoosterAPPs.add(gameBoosterAPP);
				break;
			}
		}
		mGameBoosterAppList.removeAll(tempGameBoosterAPPs);
		// 发送广播
		sendGameBoosterAppBroadcast();
		tempGameBoosterAPPs.clear();

		
		ArrayList<AppInfo> tempAppInfos = new ArrayList<AppInfo>();
		for (AppInfo info : mInstalledAppList) {
			if(pkg.equals(info.getPackageName())){
				tempAppInfos.add(info);
				break;
			}
		}
		mInstalledAppList.removeAll(tempAppInfos);
		sendInstallAppBroadcast(2,pkg);
		tempAppInfos.clear();
		
	}

	/**
	 * 发送手机加速列表变化广播,action = gamebooster_changed
	 */
	private void sendGameBoosterAppBroadcast() {
		Intent intent = new Intent();
		intent.setAction("gamebooster_changed");
		mContext.sendBroadcast(intent);
	}
	
	
	/**
	 * 发送已安装应用列表变化广播,action = installed_changed
	 * @param i  0：第一次刷新  1:安装 2：卸载
	 */
	private void sendInstallAppBroadcast(int i ,String pkg) {
		Intent intent = new Intent();
		intent.setAction("installed_changed");
		intent.putExtra("type", i);
		intent.putExtra("pkg", pkg);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 重置已安装应用的选中状态
	 */
	public void resetCheckedApp(){
		try {
			for (AppInfo info : mInstalledAppList) {
				info.setChecked(false);
			}
		} catch (ConcurrentModificationException e){
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得已安装列表
	 */
	public ArrayList<AppInfo> getInstalledAppList() {
		return mInstalledAppList;
	}

	@Override
	public void onGetBoosterDictionaryCallback(int code,
			final GameBoosterDictionary dictionary, 
			String ver, 
			String afkVer, String afpVer, String hpVer) {
		if (!TextUtils.isEmpty(ver)) {
			mVer = ver;
		}
		if (!TextUtils.isEmpty(afkVer)) {
			mAfkVer = afkVer;
		}
		if (!TextUtils.isEmpty(afpVer)) {
			mAfpVer = afpVer;
		}
		if (!TextUtils.isEmpty(hpVer)) {
			mHpVer = hpVer;
		}
		TaskExecutor.executeTask(new Runnable() {
			
			@Override
			public void run() {
				//加载过滤样本数据
				final GameBoosterDictionary tempBoosterDictionary = 
						dictionary != null ? dictionary
								: getBoosterDictionaryFromAssets();
				
				mGameBoosterDictionary = tempBoosterDictionary;
				loadContent();
				
				TaskExecutor.runTaskOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						isAppFilterd = true;
						if (mDao != null) {
							// The DB helper is closed after the first load; other DAO calls still
							// follow it (installs, manual adds, reloadContent).
							mDao.getSQLiteOpenHelper().close();
						}
					}
				});
			}
		});
		
	}

	/**
	 * 从Assets加载过滤工具
	 */
	private GameBoosterDictionary getBoosterDictionaryFromAssets(){
		GameBoosterDictionary dictionary = new GameBoosterDictionary();
		BufferedReader reader = null;
		try {
			// Each asset holds one entry per line. If opening or reading a file fails, the entries
			// read so far are kept and the remaining files are skipped. The finally block closes
			// whichever reader is open last.
			reader = new BufferedReader(new InputStreamReader(BrivoViaApplication
					.getInstance().getAssets().open("filter_pkgname")));
			String line = null;
			while ((line = reader.readLine()) != null) {
				dictionary.getPackageNames().add(line);
			}
			Util.closeCloseable(reader);
			reader = new BufferedReader(new InputStreamReader(BrivoViaApplication
					.getInstance().getAssets().open("filter_appname")));
			while ((line = reader.readLine()) != null) {
				dictionary.getAppNames().add(line.toLowerCase());
			}
			
			Util.closeCloseable(reader);
			reader = new BufferedReader(new InputStreamReader(BrivoViaApplication
					.getInstance().getAssets().open("filter_populargame")));
			while ((line = reader.readLine()) != null) {
				dictionary.getPopularGames().add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			Util.closeCloseable(reader);
		}
		
		return dictionary;
	}
	
	/**
	 * A manual add appends the app to the end of the list, unlike the install path, which inserts
	 * at the front.
	 */
	public void addGameBoosterApp(GameBoosterAPP gameBoosterAPP){
		gameBoosterAPP.setStatus(1);
		mGameBoosterAppList.add(gameBoosterAPP);
		mDao.updateGameBoosterAppStatus(gameBoosterAPP);
		sendGameBoosterAppBroadcast();
	}
	
	public void removeGameBoosterApp(GameBoosterAPP gameBoosterAPP){
		// Removal from the list relies on GameBoosterAPP equality; the DAO row is updated whether
		// or not the list held the item.
		mGameBoosterAppList.remove(gameBoosterAPP);
		mDao.removeGameBoosterApp(gameBoosterAPP);
		sendGameBoosterAppBroadcast();
	}
	
	/**
	 * 获取加速数据库操作助手
	 */
	public synchronized GameBoosterAppDAO getGameBoosterAppDAO(){
		return mDao;
	}

	/**
	 * 根据最后一次加载时间判断是否需要重新加载样本
	 */
	public void reloadContent() {
		long lasTimestamp = Prefs.getSharedPreferences().getLong("pref_booster_load_timestamp", 0);
		
		// 172,800,000 ms. A stored 0 means no load has finished yet, so nothing reloads;
		// otherwise, a load done at time T is repeated on the first call after T + 172,800,000.
		long twoDay = 2 * 24 * 60 * 60 * 1000;
		
		if (lasTimestamp != 0 && (twoDay + lasTimestamp) < System.currentTimeMillis()) {
			
			TaskExecutor.executeTask(new Runnable() {
				
				@Override
				public void run() {
					loadContent();
				}
			});
		}
	}
	
	public boolean isAppFilterd () {
		return isAppFilterd;
	}
}
