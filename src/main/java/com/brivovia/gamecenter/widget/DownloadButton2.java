/*
 * Renders one app's download action as a button whose text, background and click behavior follow
 * that app's install and download state. setApp stores the app and calls initButtonState, which
 * picks a button state from the download URL, the package size, the upgrade status, the install
 * status and any stored download records. For npk apps and for apps that are not installed, it
 * reads those records off the UI thread. While the view is attached, a local broadcast receiver
 * turns download-service events and package-change notices into updates of the cached
 * DownloadRecord and the button state. A click acts on mButtonState to start, pause, resume,
 * install, open or view details, and logs a statistic through addState.
 */
package com.brivovia.gamecenter.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.DialogUtil;
import com.brivovia.gamecenter.util.NpkDialogController;
import com.brivovia.gamecenter.util.RecommSysHelper;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.common.ViewCompat;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;

/**
 * Acts as its own click listener and as the npk dialog's download callback, so downloads started
 * from that dialog feed back into mDownloadRecord.
 */
public class DownloadButton2 extends Button implements View.OnClickListener, NpkDialogController.DialogDownloadCallback {
	private BroadcastReceiver mReceiver;
	private IntentFilter mIntentFilter;
	/**
	 * Click-action codes kept in mButtonState; they differ from the 0 to 4 DownloadRecord.state
	 * values, which updateViewForDownloadState maps onto them, e.g. record state 2 (paused)
	 * becomes BUTTON_STATE_STOP.
	 */
	private static final int BUTTON_STATE_NONE = 0;
	private static final int BUTTON_STATE_STOP = 1;
	private static final int BUTTON_STATE_RESUME = 2;
	private static final int BUTTON_STATE_OPEN = 3;
	private static final int BUTTON_STATE_INSTALL = 4;
	private static final int BUTTON_STATE_ERROR = 5;
	private static final int BUTTON_STATE_NO_APK = 6;
	private static final int BUTTON_STATE_MARKET = 7;

	private int mButtonState;

	/**
	 * Null until setApp receives a non-null app; clicks and the download event handlers do nothing
	 * while it is null.
	 */
	private App mApp;

	/**
	 * Starts as an empty map, and setStatisticsMap may swap in a caller's map. The keys
	 * "btn_down_search_item" and "keyword" turn on an extra search statistic in downloadApp and in
	 * the market click.
	 */
	private HashMap<String, String> mStatisticsMap = new HashMap<String, String>();

	/**
	 * The record whose progress the button shows; for npk apps it may be the ".obb" data record
	 * rather than the apk record. downloadApp, onDownloadCallback, onPrepareUI and
	 * initButtonState's background lookups set it, and onCancelUI clears it.
	 */
	private DownloadRecord mDownloadRecord;
	private Context mContext = null;
	/**
	 * Set only by initButtonState for npk apps and reset at its start: data-only is passed to the
	 * npk dialog, and apk-only makes downloadApp skip the dialog and start the apk task directly.
	 */
	private boolean isDownloadDataOnly;
	private boolean isDownloadApkOnly;

	public DownloadButton2(Context context) {
		super(context);
		mContext = context;
		init();
	}
	public DownloadButton2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	public DownloadButton2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * Maps a service event name to a DownloadRecord.state value: ON_RESUME to 0 (waiting),
	 * ON_PROGRESS_UPDATE to 1, ON_PAUSE to 2, ON_COMPLETE to 3 and ON_ERROR to 4. Prepare and
	 * cancel get their own handlers because they load or drop the record, and unknown names are
	 * ignored.
	 */
	private void dispitchState(String downloadState, String pkg, int versionCode) {
		if (downloadState.equals("ON_PREPARE")) {
			onPrepareUI(pkg, versionCode);
		} else if (downloadState.equals("ON_RESUME")) {
			postUIForDownloadState(pkg, versionCode, 0);
		} else if (downloadState.equals("ON_PAUSE")) {
			postUIForDownloadState(pkg, versionCode, 2);
		} else if (downloadState.equals("ON_PROGRESS_UPDATE")) {
			postUIForDownloadState(pkg, versionCode, 1);
		} else if (downloadState.equals("ON_CANCEL")) {
			onCancelUI(pkg, versionCode);
		} else if (downloadState.equals("ON_COMPLETE")) {
			postUIForDownloadState(pkg, versionCode, 3);
		} else if (downloadState.equals("ON_ERROR")) {
			postUIForDownloadState(pkg, versionCode, 4);
		}
	}

	private void init() {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null)
					return;
				String action = intent.getAction();
				if (action.equals("com.brivovia.gamecenter.download.DownloadService.EventBus")) {
					// 从 Service 收到消息
					String downloadState = intent.getStringExtra("EVENT_BUS_TYPE");
					String pkg = intent.getStringExtra("EVENT_BUS_PACKAGE_NAME");
					// A missing version code reads as 0, so it matches only an app whose version
					// code is 0.
					int versionCode = intent.getIntExtra("EVENT_BUS_VERSION_CODE", 0);
					if (!TextUtils.isEmpty(downloadState)) {
						dispitchState(downloadState, pkg, versionCode);
					}
				} else if (action.equals("com.brivovia.gamecenter.eventbus.EventBus.packagechange")) {
					// 收到应用安装，卸载或者替换的通知
					String pkg = intent.getStringExtra("PACKAGE_NAME");
					// A package change for this app reruns the whole state decision, e.g. turning
					// a completed download into Open after the install.
					if (mApp != null && pkg != null && pkg.equals(mApp.getAppId())) {
						initButtonState();
					}
				}
			}
		};
		IntentFilter intentFiler = new IntentFilter();
		intentFiler.addAction("com.brivovia.gamecenter.download.DownloadService.EventBus");
		intentFiler.addAction("com.brivovia.gamecenter.eventbus.EventBus.packagechange");
		// Registered in onAttachedToWindow and removed in onDetachedFromWindow.
		mIntentFilter = intentFiler;
		this.setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the unregister in onDetachedFromWindow, so download events reach this button
		// only while it is attached.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, mIntentFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mContext != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		clickDownloadBtn();
	}

	/**
	 * A null app is ignored, which keeps the previous app and button state.
	 */
	public void setApp(App app) {
		if (app != null) {
			mApp = app;
			initButtonState();
		}
	}

	/**
	 * Does nothing until setApp has run; the state last chosen by initButtonState or by an event
	 * decides the action.
	 */
	private void clickDownloadBtn() {
		if (mApp != null) {
			switch (mButtonState) {
			case BUTTON_STATE_NONE:
				// on state none, start a download task.
				downloadApp();
				break;

			case BUTTON_STATE_OPEN:
				// launch game.
				addState("btn_open");
				Util.startApp(getContext(), mApp.getAppId());
				break;

			case BUTTON_STATE_INSTALL:
				// install apk
				addState("btn_open");
				if (mDownloadRecord != null) {
					// From an Activity, CheckAndInstall receives the package name and file path;
					// any other context falls back to a plain install of the downloaded file.
					if (getContext() instanceof Activity) {
						CheckAndInstall.checkAndInstall((Activity)getContext(), mDownloadRecord.pkgName, mDownloadRecord.appDestPath);
					}else {
						Util.startInstall(getContext(), mDownloadRecord.appDestPath);
					}
				}
				break;

			case BUTTON_STATE_RESUME:
				// on state resume (downloading), pause current download task.
				pauseTask();
				addState("btn_pause");
				break;

			case BUTTON_STATE_STOP:
				// on state stop (paused), resume current download task.
				addState("btn_resume");
				resumeTask();
				break;

			case BUTTON_STATE_ERROR:
				// on state error, retry down.
				addState("btn_retry");
				resumeTask();
				break;

			case BUTTON_STATE_NO_APK:
				addState("btn_down");
				Util.openAppDetail(getContext(), mApp.getGameId(), mStatisticsMap);
				break;

			case BUTTON_STATE_MARKET:
				Util.openMarketUrl(getContext(), mApp.getDownloadUrl(), null);
				// The search statistic is sent only when the caller's map marks this button as a
				// search result.
				if (mStatisticsMap.containsKey("btn_down_search_item")) {
					BrivoViaApplication.getInstance().addStat("btn_down_search_item", String.valueOf(mApp.getGameId()), "", mStatisticsMap.get("keyword"));
				}
				addState("btn_down");
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Scores the category and logs the click before the network check, so both are recorded even
	 * when a missing network stops the download. Nothing starts without a bound DownloadService.
	 * Non-npk apps, and npk apps flagged apk-only, start the task here and cache its record; other
	 * npk apps go through the dialog, whose record comes back through onDownloadCallback.
	 */
	private void downloadApp() {
		RecommSysHelper.putCategoryScore(mApp.getCategory(), "score_app_download");
		if (mStatisticsMap.containsKey("btn_down_search_item")) {
			BrivoViaApplication.getInstance().addStat("btn_down_search_item", String.valueOf(mApp.getGameId()), "", mStatisticsMap.get("keyword"));
		}
		addState("btn_down");
		NetworkState networkState = BrivoViaApplication.getInstance().getNetworkState();
		if (networkState == NetworkState.UNAVAILABLE) {
			Util.showToast(getContext(), R.string.toast_msg_no_network_tip);
			return;
		}
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		DownloadService s = app.getBoundDownloadService();
		if (s != null) {
			String appName = mApp.getAppName();
			String appId = mApp.getAppId();
			String versionName = mApp.getVersionName();
			int versionCode = mApp.getVersionCode();
			String appDownloadUrl = mApp.getDownloadUrl();
			String appIconUrl = mApp.getIconUrl();
			String signature = mApp.getSignature();
			int gameId = mApp.getGameId();
			//判断是否为npk包 npk包需要弹dialog
			if (isNpk()) {
				if (isDownloadApkOnly) {
					mDownloadRecord = s.startDownloadTask(appName, appId, versionName, versionCode,
							appDownloadUrl, appIconUrl, signature, gameId, 0L, 0L, null,
							false);
				}else {
					showNpkDialog();
				}
			}else {
				mDownloadRecord = s.startDownloadTask(appName, appId, versionName, versionCode,
						appDownloadUrl, appIconUrl, signature, gameId, 0L, 0L, null,
						false);
			}
		}
	}

	/**
	 * Passes isDownloadDataOnly, which initButtonState sets when the apk is installed or fully
	 * downloaded but the data package is not.
	 */
	private void showNpkDialog() {
		new NpkDialogController(getContext(), mApp).showDialog(isDownloadDataOnly).setDialogDownloadCallback(this);
	}
	/**
	 * Sets "value" to this button's game id. The map may be the caller's own object, so the
	 * caller sees this entry. Requires mApp to be set.
	 */
	public void addState(String action) {
		mStatisticsMap.put("value", String.valueOf(mApp.getGameId()));
		BrivoViaApplication.getInstance().addStat(action, mStatisticsMap);
	}

	/**
	 * Unlike the other event handlers, this one can load a record. It accepts the app's own
	 * package or, for npk apps, its ".obb" package at a matching version, and it reloads from the
	 * DAO when no record is cached or the cached record belongs to the other package, e.g. a
	 * cached apk record with an event for "pkg.obb". The record is then shown as waiting.
	 */
	private void onPrepareUI(String pkg, int versionCode) {
		if (mApp != null) {
			String pkg2 = mApp.getAppId();
			if (pkg.equals(pkg2) || (isNpk() && pkg.equals(pkg2 + ".obb"))) {
				if (versionCode == mApp.getVersionCode()) {
					BrivoViaDAO dao = BrivoViaApplication.getInstance().getBrivoViaDAO();
					if (mDownloadRecord == null) {
						mDownloadRecord = dao.getDownloadRecordByPkgName(pkg);
					}
					if (null != mDownloadRecord && !mDownloadRecord.pkgName.equals(pkg)) {
						mDownloadRecord = dao.getDownloadRecordByPkgName(pkg);
					}
					if (mDownloadRecord != null) {
						mDownloadRecord.state = 0;
						updateViewForDownloadState();
					}
				}
			}
		}
	}

	/**
	 * Drops the cached record when the event names it or its ".obb" counterpart at the app's
	 * version, then recomputes the state, which for a non-npk app that is not installed reloads
	 * the record from the DAO.
	 */
	private void onCancelUI(String pkg, int versionCode) {
		if (mApp != null && mDownloadRecord != null) {
			String pkg2 = mDownloadRecord.pkgName;
			if (pkg.equals(pkg2) || (isNpk() && pkg.equals(pkg2 + ".obb"))) {
				if (versionCode == mApp.getVersionCode()) {
					mDownloadRecord = null;
					initButtonState();
				}
			}
		}
	}

	/**
	 * Updates only the cached record. It matches when the record's name equals the event package
	 * or, for npk apps, the event package plus ".obb". Events for a record that is not yet cached
	 * are ignored until onPrepareUI or initButtonState loads one.
	 */
	private void postUIForDownloadState(String pkg, int versionCode, int state) {
		if (mDownloadRecord != null && mApp != null) {
			String pkg2 = mDownloadRecord.pkgName;
			if (pkg2.equals(pkg) || (isNpk() && pkg2.equals(pkg + ".obb"))) {
				if (versionCode == mApp.getVersionCode()) {
					mDownloadRecord.state = state;
					updateViewForDownloadState();
				}
			}
		}
	}

	/**
	 * The callers use 1 for the default look, 2 for open or install and 3 for in-progress; any
	 * other value leaves the background unchanged.
	 */
	private void setBackGroundDrawable(int type) {
		switch (type) {
		case 1:
			ViewCompat.setBackground(this, getResources().getDrawable(R.drawable.btn_download_bg1));
			break;
		case 2:
			ViewCompat.setBackground(this, getResources().getDrawable(R.drawable.btn_download_bg2));
			break;
		case 3:
			ViewCompat.setBackground(this, getResources().getDrawable(R.drawable.btn_download_bg3));
			break;
		default:
			break;
		}
	}

	/**
	 * Pauses by the cached record's package name, which can be the ".obb" record, paired with the
	 * app's version code.
	 */
	private void pauseTask() {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		DownloadService s = app.getBoundDownloadService();
		if (s != null) {
			if (mDownloadRecord != null) {
				s.pauseDownloadTask(mDownloadRecord.pkgName, mApp.getVersionCode());
			}
		}
	}

	/**
	 * On Wi-Fi it resumes directly; on any other available network the request goes through
	 * DialogUtil's continue-confirmation dialog, with the same package and version.
	 */
	private void resumeTask() {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		DownloadService s = app.getBoundDownloadService();
		if (s != null) {
			NetworkState networkState = BrivoViaApplication.getInstance().getNetworkState();
			if (networkState == NetworkState.UNAVAILABLE) {
				Util.showToast(getContext(), R.string.toast_msg_no_network_tip);
			} else if (networkState == NetworkState.WIFI) {
				if (mApp != null && mDownloadRecord != null) {
					s.resumeDownloadTask(mDownloadRecord.pkgName, mApp.getVersionCode());
				}
			} else {
				DialogUtil.showConfirmContinueDlg(getContext(), s, mDownloadRecord.pkgName, mApp.getVersionCode());
			}
		}
	}

	/**
	 * A null map keeps the current one; the given map object is stored as is, not copied.
	 */
	public void setStatisticsMap(HashMap<String, String> map) {
		if (map != null) {
			mStatisticsMap = map;
		}
	}

	private boolean isNpk() {
		return Util.isNpkApp(mApp);
	}

	private void initButtonState() {
		isDownloadDataOnly = false;
		isDownloadApkOnly = false;
		String downloadUrl = mApp.getDownloadUrl();
		if (TextUtils.isEmpty(downloadUrl)) {
			// 下载地址为空，显示查看，点击打开详情
			setDownloadBtnText(R.string.detail);
			setBackGroundDrawable(1);
			mButtonState = BUTTON_STATE_NO_APK;
		} else if (downloadUrl.startsWith("market://")) {
			// 应用市场链接
			setBackGroundDrawable(1);
			setDownloadBtnText(R.string.download);
			mButtonState = BUTTON_STATE_MARKET;
		} else {
			// 普通下载地址
			setBackGroundDrawable(1);
			// Free is the default text, which later branches overwrite; the asynchronous branches
			// leave it showing until their UI task runs.
			setDownloadBtnText(R.string.free);

			if (mApp.getPackageSize() == 0) {
				// 包大小为0不可下载
				setDownloadBtnText(R.string.detail);
				setBackGroundDrawable(1);
				mButtonState = BUTTON_STATE_NO_APK;
			} else {
				// 检查更新应用
				AppStateManager.AppState appState = AppStateManager.getInstance().getAppStateByPkg(mApp.getAppId());
				if (appState != null && appState.isUpgradable()) {
					setDownloadBtnText(R.string.upgrade);
					setBackGroundDrawable(1);
					mButtonState = BUTTON_STATE_NONE;
					isDownloadApkOnly = true;
				} else {
					final String pkg = mApp.getAppId();
					final App app = mApp;
					final BrivoViaDAO dao = BrivoViaApplication.getInstance().getBrivoViaDAO();
					if (isNpk()) {
						// Both records are read off the UI thread, then the UI task crosses apk
						// completion, install status and the obb record. Example: apk record state
						// 3, obb record state 1 and the apk not installed; the obb record is
						// cached and shown as downloading, with Pause.
						TaskExecutor.executeTask(new Runnable() {
							@Override
							public void run() {
								final DownloadRecord apkRecord = dao.getDownloadRecordByPkgName(pkg);
								final DownloadRecord obbRecord = dao.getDownloadRecordByPkgName(pkg + ".obb");
								TaskExecutor.runTaskOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Discards the result if setApp has given the button
										// another app since the lookup started.
										if (app != mApp) {
											return;
										}
										boolean apkInstall = isAppInstall();
										boolean apkComplete = apkRecord != null
												&& apkRecord.state == 3;
										if (apkComplete) {
											// 主apk下载完成，判断obb文件
											if (obbRecord != null) {
												// 有obb下载记录
												if (obbRecord.state == 3) {
													// obb下载完成
													if (apkInstall) {
														// 主apk已安装
														mButtonState = BUTTON_STATE_OPEN;
														setDownloadBtnText(R.string.open);
														setBackGroundDrawable(2);
													}else {
														// 主apk未安装
														mButtonState = BUTTON_STATE_INSTALL;
														setDownloadBtnText(R.string.install);
														setBackGroundDrawable(2);
													}
												}else {
													// obb文件未下载完成，正在下载或者暂停
													mDownloadRecord = obbRecord;
													updateViewForDownloadState();
												}
											}else {
												// 没有obb下载记录
												int localObbRecordState = dao.getObbRecordStateByPkg(pkg);
												if (localObbRecordState == 3) {
													// obb文件已经下载完成，直接打开
													mButtonState = BUTTON_STATE_OPEN;
													setDownloadBtnText(R.string.open);
													setBackGroundDrawable(2);
												}else {
													// 没有obb下载完成的记录，可以认为用户删除了obb文件 显示可以下载
													mButtonState = BUTTON_STATE_NONE;
													setDownloadBtnText(R.string.free);
													setBackGroundDrawable(1);
													isDownloadDataOnly = true;
												}
											}
										}else {
											// 主apk没有下载完成
											if (apkInstall) {
												// 主apk已经安装
												if (obbRecord != null) {
													// 有obb下载记录
													if (obbRecord.state == 3) {
														// obb文件下载完成，直接open
														mButtonState = BUTTON_STATE_OPEN;
														setDownloadBtnText(R.string.open);
														setBackGroundDrawable(2);
													}else {
														// obb文件没有下载完成
														mDownloadRecord = obbRecord;
														updateViewForDownloadState();
													}
												}else if (apkRecord != null){
													// 没有obb下载记录 有apk下载记录
													mDownloadRecord = apkRecord;
													updateViewForDownloadState();
												}else {
													// 既没有apk下载记录 也没有obb下载记录
													// 显示免费，只下载数据包
													mButtonState = BUTTON_STATE_NONE;
													setDownloadBtnText(R.string.free);
													setBackGroundDrawable(1);
													isDownloadDataOnly = true;
												}
											}else {
												// 主apk没有安装
												if (apkRecord != null) {
													// 有apk下载记录
													mDownloadRecord = apkRecord;
													updateViewForDownloadState();
												}else if (obbRecord != null) {
													// 有obb下载记录
													if (obbRecord.state == 3) {
														// obb文件下载完成,只显示下载主apk
														mButtonState = BUTTON_STATE_NONE;
														setDownloadBtnText(R.string.free);
														setBackGroundDrawable(1);
														isDownloadApkOnly = true;
													}else {
														// obb文件未下载完成
														mDownloadRecord = obbRecord;
														updateViewForDownloadState();
													}
												}else {
													// 既没有apk下载记录 也没有obb下载记录
													mButtonState = BUTTON_STATE_NONE;
													isDownloadDataOnly = false;
													isDownloadApkOnly = false;
													setDownloadBtnText(R.string.free);
													setBackGroundDrawable(1);
												}
											}
										}
									}
								});
							}
						});
					} else {
						if (isAppInstall()) {
							// 已经安装
							mButtonState = BUTTON_STATE_OPEN;
							setDownloadBtnText(R.string.open);
							setBackGroundDrawable(2);
						}else {
							// Snapshot taken before the lookup and compared by identity in the UI
							// task below.
							final DownloadRecord before = mDownloadRecord;
							TaskExecutor.executeTask(new Runnable() {
								@Override
								public void run() {
									// Read on the worker thread and stored by the UI task below.
									final DownloadRecord record = dao.getDownloadRecordByPkgName(pkg);
									TaskExecutor.runTaskOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (app != mApp) {
												return;
											}
											// A record set meanwhile by a click or an event is kept.
											if (mDownloadRecord == before) {
												mDownloadRecord = record;
											}
											if (mDownloadRecord == null) {
												// 未下载
												mButtonState = BUTTON_STATE_NONE;
												setDownloadBtnText(R.string.free);
												setBackGroundDrawable(1);
											} else {
												updateViewForDownloadState();
											}
										}
									});
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Maps DownloadRecord.state to text, background and click action: a click pauses at 0 and 1,
	 * resumes at 2 and retries at 4. Does nothing for a null record or an unknown state.
	 */
	private void updateViewForDownloadState() {
		if (mDownloadRecord != null) {
			switch (mDownloadRecord.state) {
			case 0:
				// 等待下载
				setDownloadBtnText(R.string.waitting);
				setBackGroundDrawable(3);
				mButtonState = BUTTON_STATE_RESUME;
				break;
			case 1:
				// 下载中
				setBackGroundDrawable(3);
				setDownloadBtnText(R.string.pause);
				mButtonState = BUTTON_STATE_RESUME;
				break;
			case 2:
				// 暂停
				setBackGroundDrawable(3);
				setDownloadBtnText(R.string.resume);
				mButtonState = BUTTON_STATE_STOP;
				break;
			case 3:
				// 下载完成
				if (Util.isAppInstalled(getContext(), mDownloadRecord.pkgName)) {
					try {
						PackageInfo info = getContext().getPackageManager().getPackageInfo(
								mDownloadRecord.pkgName, 0);
						int oldVersionCode = info.versionCode;
						int newVersionCode = mDownloadRecord.versionCode;
						if (oldVersionCode == newVersionCode) {
							// 已安装并且应用最新版
							setDownloadBtnText(R.string.open);
							mButtonState = BUTTON_STATE_OPEN;
						} else {
							// 安装应用
							setDownloadBtnText(R.string.install);
							mButtonState = BUTTON_STATE_INSTALL;
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						// 安装应用
						setDownloadBtnText(R.string.install);
						mButtonState = BUTTON_STATE_INSTALL;
					}
				} else {
					// 安装应用
					setDownloadBtnText(R.string.install);
					mButtonState = BUTTON_STATE_INSTALL;
				}
				setBackGroundDrawable(2);
				break;
			case 4:
				setBackGroundDrawable(1);
				setDownloadBtnText(R.string.retry);
				mButtonState = BUTTON_STATE_ERROR;
				break;
			default:
				break;
			}
		}
	}

	private boolean isAppInstall() {
		return Util.isAppInstalled(getContext(), mApp.getAppId());
	}

	private void setDownloadBtnText(int resId) {
		this.setText(getContext().getResources().getString(resId));
	}
	/**
	 * Receives the record started by the npk dialog. Only when useWifi is true is the state
	 * recomputed here; otherwise the record is just cached for later events and clicks.
	 */
	@Override
	public void onDownloadCallback(DownloadRecord record, boolean useWifi) {
		if (record != null) {
			mDownloadRecord = record;
			if (useWifi) {
				initButtonState();
			}
		}
	}
}
