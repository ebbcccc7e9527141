/*
 * Shows the details page for one game, whose id comes from the activity intent's "breadcrumb"
 * bundle, and lets the user download, resume, pause, install or open it from one progress button.
 * onCreate reads the intent, records push-notification statistics and registers two Api callbacks.
 * onCreateView builds the layout and the intro and comment tabs, then requests the game's base
 * info and an editor's-choice list. When the base info arrives it fills mAppBaseInfo, computes the
 * button state through initButtonState and subscribes to DownloadService callbacks. Those
 * callbacks update mDownloadRecord on the UI thread, and updateViewForDownloadState turns its
 * state into button text, progress and mButtonState.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.BaseFragmentActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.model.AppDetailsBaseInfo;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.task.CheckAndInstall;
import com.brivovia.gamecenter.util.DialogUtil;
import com.brivovia.gamecenter.util.FragmentHelper;
import com.brivovia.gamecenter.util.NpkDialogController;
import com.brivovia.gamecenter.util.RecommSysHelper;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.AppHorizontalScrollView;
import com.brivovia.gamecenter.widget.DeleLineTextView;
import com.brivovia.gamecenter.widget.EditorItemView;
import com.brivovia.gamecenter.widget.RoundedImageView;
import com.brivovia.gamecenter.widget.SmallRatingBar;
import com.brivovia.gamecenter.widget.processbutton.SubmitProcessButton;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;
import java.util.List;

public class AppDetailsFragment extends BaseFragment implements View.OnClickListener,
		DownloadService.DownloadStateChangeCallback, NpkDialogController.DialogDownloadCallback {

	/**
	 * clickDownloadBtn dispatches on these values. RESUME is set while a download is waiting or
	 * running, so a click pauses it; STOP is set while it is paused, so a click resumes it.
	 */
	private static final int BUTTON_STATE_NONE = 0;
	private static final int BUTTON_STATE_STOP = 1;
	private static final int BUTTON_STATE_RESUME = 2;
	private static final int BUTTON_STATE_OPEN = 3;
	private static final int BUTTON_STATE_INSTALL = 4;
	private static final int BUTTON_STATE_ERROR = 5;
	private static final int BUTTON_STATE_NO_APK = 6;
	private static final int BUTTON_STATE_MARKET = 7;
	/**
	 * Written only by initButtonState and updateViewForDownloadState, and read only by
	 * clickDownloadBtn.
	 */
	private int mButtonState;

	private Api mApi;

	private SubmitProcessButton appDownloadBtn;

	private RoundedImageView icon;

	private DownloadService mDownloadService;

	/**
	 * The record whose state drives the button. For Npk apps it can be the apk record or the data
	 * record keyed by the package name plus ".obb". The download callbacks compare incoming
	 * package names against its pkgName.
	 */
	private DownloadRecord mDownloadRecord;

	/**
	 * Null until the first successful base-info response, and clickDownloadBtn ignores clicks
	 * until then.
	 */
	private AppDetailsBaseInfo mAppBaseInfo;

	/**
	 * Replaced in onCreate by the map from the breadcrumb bundle; addState may add a "value" entry
	 * to it.
	 */
	private HashMap<String, String> mStatisticsMap = new HashMap<String, String>();

	/**
	 * Set by initButtonState to steer downloadApp for Npk apps: isDownloadApkOnly starts the apk
	 * task directly, and isDownloadDataOnly is passed to the Npk dialog. Only the branch with
	 * neither record resets both to false.
	 */
	private boolean isDownloadDataOnly;
	private boolean isDownloadApkOnly;

	/**
	 * Read from the breadcrumb bundle; getInt yields 0 when the key is absent. It is used for both
	 * requests and for statistics.
	 */
	private int gameId;
	/**
	 * When true and the base info has a non-empty brief, the editor-reason layout is shown with
	 * that brief.
	 */
	private boolean isDaily3App;
	
	// 内容区域Fragment
	protected FragmentHelper mFragmentHelper;
	// 当前显示的Fragment
	private Fragment currentFragment;

	// 是否来自推送
	private boolean isFromPushService;
	// 是否来自GCM
	private int fromGcm;

	/**
	 * Holds one EditorItemView per editor's-choice app; the release loops cast every child to that
	 * type.
	 */
	private LinearLayout editorHorizontalLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((BaseFragmentActivity) getActivity()).lastTab = "intro";

		Intent intent = getActivity().getIntent();
		// The bundle must be present, because it is dereferenced at once.
		Bundle bundle = intent.getBundleExtra("breadcrumb");
		gameId = bundle.getInt("gameId");
		isDaily3App = intent.getBooleanExtra("daily3", false);

		isFromPushService = intent.getBooleanExtra("from_push_service", false);
		// For a push launch, this block records the entrance, marks the notification clicked in
		// the DAO and sends two statistics. For example, a gcm push with the screen extra gives
		// action "gcm_p" and screen parameter "1".
		if (isFromPushService) {
			BrivoViaApplication.getInstance().setAppEntranceIfNone("popup");

			int msgId = intent.getIntExtra("notifications_id", 0);// 消息ID判断是哪条Msg
			int Type = intent.getIntExtra("notifications_type", 0);
			fromGcm = intent.getIntExtra("from_gcm", 0);
			String pushSource = "msg";
			// A from_gcm value of 1 selects the "gcm" prefix; any other value keeps "msg".
			if (fromGcm == 1) {
				pushSource = "gcm";
			}
			String screenParam = "";
			String clickAction = pushSource;
			if (intent.getBooleanExtra("screen", false)) {
				screenParam = "1";
				clickAction += "_p";
			}
			BrivoViaApplication.getInstance().getBrivoViaDAO()
					.updateNotificationsStatus(msgId, NotificationsPushService.NOTIFICATIONS_STATUS_CLICKED);
			BrivoViaApplication.getInstance().addStat("btn_click", clickAction,
					String.valueOf(gameId), String.valueOf(msgId));
			BrivoViaApplication.getInstance().addStat(pushSource + "_click",
					String.valueOf(msgId), String.valueOf(Type), screenParam);
		}
		// Overwrites the initially created map, so it can be null if the bundle has no
		// "statistics" entry.
		mStatisticsMap = (HashMap<String, String>) bundle
				.getSerializable("statistics");

		// The callbacks are registered here, before onCreateView issues the requests that report
		// through them. onDestroy unregisters them and drops the Api.
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance()
				.getCustomUA());
		mApi.registerOnGetAppBaseInfoCallback(onGetAppBaseInfoCallback);
		mApi.registerOnGetFeatureDeatialsCallback(onGetAppCommonInfoCallback);
		// May be null; downloadApp, pauseTask and resumeTask check it before use.
		mDownloadService = BrivoViaApplication.getInstance()
				.getBoundDownloadService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.app_detail_fragment, container,
				false);

		// 初始化Fragment内容区域
		mFragmentHelper = new FragmentHelper(getChildFragmentManager(),
				R.id.fragment_container);
		// 添加Fragment进行管理
		mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(
				getActivity(), R.id.intro, AppIntroFragment.class));
		mFragmentHelper.addFragmentItem(new FragmentHelper.OperationInfo(
				getActivity(), R.id.comment, AppCommentFragment.class));
		// 默认显示第一个页卡内容
		currentFragment = switchFragment(R.id.intro);

		initNoNetworkView(mRootView);
		icon = (RoundedImageView) mRootView.findViewById(R.id.app_image);

		RelativeLayout appSummaryLayout = (RelativeLayout) mRootView
				.findViewById(R.id.app_summary_layout);
		appDownloadBtn = (SubmitProcessButton) mRootView
				.findViewById(R.id.app_download_btn);
		appDownloadBtn.setOnClickListener(this);

		// Sizes scale with the screen width. For example, a width of 1080 px gives a 259×259 icon
		// (1080×0.24 = 259.2) and a summary height of 287 (1080×0.266 = 287.28). The 17 top margin
		// is in raw pixels.
		int width = getResources().getDisplayMetrics().widthPixels;
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				(int) (width * 0.24f), (int) (width * 0.24f));
		icon.setLayoutParams(param1);

		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(width,
				(int) (width * 0.266f));
		param2.setMargins(0, 17, 0, 0);
		appSummaryLayout.setLayoutParams(param2);

		AppHorizontalScrollView mAppHorizontalScrollView = (AppHorizontalScrollView) mRootView
				.findViewById(R.id.editor_choice_horizontal_view);
		editorHorizontalLayout = (LinearLayout) mRootView
				.findViewById(R.id.editor_horizontal_layout);
		int hight = getActivity().getResources().getDimensionPixelSize(
				R.dimen.app_detail_rec_apps_hight);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				width, hight);
		mAppHorizontalScrollView.setLayoutParams(params1);

		// 初始化Tab
		RadioGroup mTabController = (RadioGroup) mRootView
				.findViewById(R.id.tab_controller);
		mTabController
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// The tab name defaults to "intro" for any id other than comment.
						switchFragment(checkedId);

						String tab = "intro";
						if (checkedId == R.id.intro) {
							tab = "intro";
						} else if (checkedId == R.id.comment) {
							tab = "comment";
						}

						((BaseFragmentActivity) getActivity()).currentTab = tab;
						// The statistic reads the old lastTab before it is overwritten; swapping
						// these two steps would report the new tab twice.
						BrivoViaApplication.getInstance().addStat("btn_tab",
								"appdetail." + tab, "",
								((BaseFragmentActivity) getActivity()).lastTab);
						((BaseFragmentActivity) getActivity()).lastTab = tab;
					}
				});

		// Both results arrive through the callbacks registered in onCreate. The loading view stays
		// visible until the base-info callback hides it.
		mApi.getAppBaseInfo(getActivity(), gameId);
		mApi.getFeatureDetails(getActivity(), 1, 15, "editorchoice", "");

		setLoadingViewVisible(View.VISIBLE);

		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Registration happens in the base-info callback after each successful response;
		// unregistering here stops updates for a destroyed fragment.
		DownloadService.unregisterDownloadStateChangeCallback(this);
		Util.releaseImageDrawable(icon);

		// The exit score uses the same push-or-normal split as the enter score, and it is skipped
		// if the info never loaded.
		if (mAppBaseInfo != null) {
			if (isFromPushService) {
				RecommSysHelper.putCategoryScore(mAppBaseInfo.getCategory(),
						"score_pushservice_app_detail_exit");
			} else {
				RecommSysHelper.putCategoryScore(mAppBaseInfo.getCategory(),
						"score_app_detail_exit");
			}
		}

		if (mStatisticsMap != null)
			mStatisticsMap.clear();

		// The callbacks are unregistered before the Api is dropped so that late responses do not
		// reach this fragment.
		if (mApi != null) {
			mApi.unregisterOnGetAppBaseInfoCallback(onGetAppBaseInfoCallback);
			mApi.unregisterOnGetFeatureDeatialsCallback(onGetAppCommonInfoCallback);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	/**
	 * 按ID切换相应选中的Fragment
	 * 
	 * @param id
	 */
	private Fragment switchFragment(int id) {
		return mFragmentHelper.show(id, true);
	}

	/**
	 * Requires mAppBaseInfo. It checks in order for: an empty URL, a market URL, a zero package
	 * size, an upgrade, then the Npk or plain download records. A recorded download is shown
	 * through updateViewForDownloadState, where state 3 means complete.
	 */
	private void initButtonState() {
		String url = mAppBaseInfo.getDownloadUrl();
		appDownloadBtn.setNormalState();
		// With no URL the button reads coming-soon, and clicks only record a statistic.
		if (TextUtils.isEmpty(url)) {
			setDownloadBtnText(R.string.coming_soon);
			this.mButtonState = BUTTON_STATE_NO_APK;
		} else if (url.startsWith("market://")) {
			setDownloadBtnText(R.string.fastdownload);
			this.mButtonState = BUTTON_STATE_MARKET;
		} else {
			setDownloadBtnText(R.string.fastdownload);
			// A non-market URL with a package size of 0 is still treated as coming soon.
			if (mAppBaseInfo.getPackageSize() == 0) {
				setDownloadBtnText(R.string.coming_soon);
				mButtonState = BUTTON_STATE_NO_APK;
			} else {
				AppStateManager.AppState appState = AppStateManager.getInstance()
						.getAppStateByPkg(mAppBaseInfo.getAppId());
				// An upgradable installed app offers an apk-only download, which skips the Npk
				// dialog.
				if (appState != null && appState.isUpgradable()) {
					setDownloadBtnText(R.string.upgrade);
					isDownloadApkOnly = true;
					mButtonState = BUTTON_STATE_NONE;
				} else {
					String pkg = mAppBaseInfo.getAppId();
					BrivoViaDAO dao = BrivoViaApplication.getInstance()
							.getBrivoViaDAO();
					if (isNpk()) {
						// With the fragment detached, the Npk branch does nothing and the button
						// keeps only the fastdownload text set above.
						if (getActivity() != null) {
							boolean isApkDownloadComplete = false;
							DownloadRecord downloadRecord = dao
									.getDownloadRecordByPkgName(pkg);
							DownloadRecord dataDownloadRecord = dao
									.getDownloadRecordByPkgName(pkg + ".obb");
							boolean isApkInstall = isAppInstall();
							if (downloadRecord != null
									&& downloadRecord.state == 3) {
								isApkDownloadComplete = true;
							}
							// The apk is complete. A complete data record means open or install,
							// depending on whether the app is installed. An unfinished data record
							// is shown as it is. With no data record, the DAO's obb state decides
							// between open and a data-only download.
							if (isApkDownloadComplete) {
								if (dataDownloadRecord != null) {
									if (dataDownloadRecord.state == 3) {
										if (isApkInstall) {
											mButtonState = BUTTON_STATE_OPEN;
											setDownloadBtnText(R.string.open);
										} else {
											mButtonState = BUTTON_STATE_INSTALL;
											setDownloadBtnText(R.string.install);
										}
									} else {
										this.mDownloadRecord = dataDownloadRecord;
										updateViewForDownloadState();
									}
								} else {
									if(dao.getObbRecordStateByPkg(pkg)==3){
										mButtonState = BUTTON_STATE_OPEN;
										setDownloadBtnText(R.string.open);
									}else{
										mButtonState = BUTTON_STATE_NONE;
										setDownloadBtnText(R.string.download_data);
										isDownloadDataOnly = true;
									}
								}
							} else {
								// The apk is not complete but the app is installed, so the data
								// record wins. Failing that the apk record is shown, and with
								// neither a data-only download is offered.
								if (isApkInstall) {
									if (dataDownloadRecord != null) {
										if (dataDownloadRecord.state == 3) {
											mButtonState = BUTTON_STATE_OPEN;
											setDownloadBtnText(R.string.open);
										} else {
											this.mDownloadRecord = dataDownloadRecord;
											updateViewForDownloadState();
										}
									} else {
										if (downloadRecord != null) {
											this.mDownloadRecord = downloadRecord;
											updateViewForDownloadState();
										} else {
											mButtonState = BUTTON_STATE_NONE;
											setDownloadBtnText(R.string.download_data);
											isDownloadDataOnly = true;
										}
									}
								} else {
									// Nothing is installed. A pending apk record is shown first. A
									// complete data record leaves only the apk to fetch. An
									// unfinished data record is shown. With no records both flags
									// are cleared for a full download.
									if (downloadRecord != null) {
										this.mDownloadRecord = downloadRecord;
										updateViewForDownloadState();
									} else {
										if (dataDownloadRecord != null) {
											if (dataDownloadRecord.state == 3) {
												mButtonState = BUTTON_STATE_NONE;
												setDownloadBtnText(R.string.fastdownload);
												isDownloadApkOnly = true;
											} else {
												this.mDownloadRecord = dataDownloadRecord;
												updateViewForDownloadState();
											}
										} else {
											mButtonState = BUTTON_STATE_NONE;
											isDownloadDataOnly = false;
											isDownloadApkOnly = false;
											setDownloadBtnText(R.string.fastdownload);
										}
									}
								}
							}
						}
					} else {
						// For plain apps, an installed package means open; upgrades were caught
						// above. Otherwise the stored record, if any, decides the state.
						if (isAppInstall()) {
							mButtonState = BUTTON_STATE_OPEN;
							setDownloadBtnText(R.string.open);
						} else {
							mDownloadRecord = dao
									.getDownloadRecordByPkgName(pkg);
							if (mDownloadRecord == null) {
								mButtonState = BUTTON_STATE_NONE;
								setDownloadBtnText(R.string.fastdownload);
							} else {
								updateViewForDownloadState();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing when the root view is gone.
	 */
	private void setTextViewtext(int id, String text) {
		if (mRootView != null) {
			TextView textView = (TextView) mRootView.findViewById(id);
			textView.setText(text);
		}
	}

	private Api.OnGetAppBaseInfoCallback onGetAppBaseInfoCallback = new Api.OnGetAppBaseInfoCallback() {
		public void onGetAppBaseInfo(int status,
				AppDetailsBaseInfo appDetailsBaseInfo) {
			setLoadingViewVisible(View.GONE);
			// The no-network view is shown whenever the network is unavailable, whatever the
			// status.
			if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
				setNoNetworkVisible(View.VISIBLE);
			}
			// Any other status, or null info, only hides the loading view.
			if (status == Api.SUCCESS_DATA) {
				if (appDetailsBaseInfo != null) {
					mAppBaseInfo = appDetailsBaseInfo;
					if (isFromPushService) {
						RecommSysHelper.putCategoryScore(
								mAppBaseInfo.getCategory(),
								"score_pushservice_app_detail_enter");
					} else {
						RecommSysHelper.putCategoryScore(
								mAppBaseInfo.getCategory(),
								"socre_app_detail_enter");
					}
					// The button state is computed before the fragment subscribes, so callbacks
					// that arrive afterwards find mAppBaseInfo set.
					initButtonState();
					DownloadService.registerDownloadStateChangeCallback(AppDetailsFragment.this);
					if (isDaily3App&&!TextUtils.isEmpty(mAppBaseInfo.getBrief())) {
						mRootView.findViewById(R.id.editor_rason_layout).setVisibility(View.VISIBLE);
						setTextViewtext(R.id.editor_rason, mAppBaseInfo.getBrief());
					}

					SmallRatingBar ratingbar = (SmallRatingBar) mRootView
							.findViewById(R.id.app_rating);
					ratingbar.setRating(mAppBaseInfo.getRate());

					DeleLineTextView appStatus = (DeleLineTextView) mRootView
							.findViewById(R.id.app_status);
					// A price of 0 shows the free label. Otherwise it shows unit and price with a
					// strike line, for example unit "$" and price 1.99 give "$ 1.99 ".
					double price = mAppBaseInfo.getOfficialPrice();
					if (price == 0) {
						appStatus.setText(getString(R.string.free));
					} else {
						appStatus.setText(mAppBaseInfo.getOfficialPriceUnit()
								+ " " + price + " ");
						appStatus.showLine(true);
					}

					setTextViewtext(R.id.app_name, appDetailsBaseInfo.getAppName());
					setTextViewtext(R.id.app_download_count, Util
							.getDownloadCountStr(appDetailsBaseInfo
									.getDownloadCount()));
					// A non-positive size falls back to ">1M".
					String packageSize = ">1M";
					if (appDetailsBaseInfo.getPackageSize() > 0) {
						packageSize = Util.getFileSizeStr(appDetailsBaseInfo.getPackageSize());
					}
					setTextViewtext(R.id.app_size, packageSize);
					VolleyImageLoaderUitl.getInstance(getActivity()).load(icon,
							appDetailsBaseInfo.getIconUrl());
					
					// Data reaches the intro tab only while currentFragment is an added
					// AppIntroFragment.
					if(currentFragment!=null && currentFragment.isAdded() && currentFragment instanceof AppIntroFragment){
						AppIntroFragment fragment = (AppIntroFragment) currentFragment;
						fragment.setBaseData(appDetailsBaseInfo);
					}

					if (getActivity() != null) {
						Intent intent = getActivity().getIntent();
						// The display-done statistic mirrors the click statistics from onCreate,
						// with the action switched to gcm when fromGcm is 1.
						if (isFromPushService) {
							int NOTIFICATIONS_ID = intent.getIntExtra(
									"notifications_id", 0);
							int NOTIFICATIONS_TYPE = intent.getIntExtra(
									"notifications_type", 0);
							String action = "msg_display_done";
							if (fromGcm == 1) {
								action = "gcm_display_done";
							}
							String screenParam = "";
							if (intent.getBooleanExtra("screen", false)) {
								screenParam = "1";
							}
							BrivoViaApplication.getInstance().addStat(
									action,
									String.valueOf(NOTIFICATIONS_ID),
									String.valueOf(NOTIFICATIONS_TYPE), screenParam);
						}
					}
				}
			}
		}
	};

	private Api.OnGetFeatureDeatialsCallback onGetAppCommonInfoCallback = new Api.OnGetFeatureDeatialsCallback() {
		public void onGetFeatureDeatials(int status, List<App> appList,
				int pageIndex, int totalCount, String fid,
				String featureImageUrl, String summary, String topic,
				String title) {
			// Responses that arrive after detachment are dropped, because building item views
			// needs the activity.
			if (getActivity() == null) {
				return;
			}
			if (status == Api.SUCCESS_DATA) {
				if (appList != null) {
					// Drawables are released before the views are removed so the old icons can be
					// freed.
					for (int i = 0; i < editorHorizontalLayout.getChildCount(); i++) {
						EditorItemView view = (EditorItemView) editorHorizontalLayout
								.getChildAt(i);
						Util.releaseImageDrawable(view.getImage());
					}

					editorHorizontalLayout.removeAllViews();

					for (App app : appList) {
						EditorItemView editorItemView = new EditorItemView(
								getActivity());
						editorItemView.setApp(app);
						// Each item gets its own map, captured by its click listener: primary
						// "editor", value the clicked game id, and secondary the game shown here.
						final HashMap<String, String> statisticsMap = new HashMap<String, String>();
						statisticsMap.put("primary", "editor");
						statisticsMap.put("value", String.valueOf(app.getGameId()));
						statisticsMap.put("secondary", String.valueOf(gameId));
						editorItemView.setStatisticsMap(statisticsMap);
						editorItemView
								.setClickCallback(new EditorItemView.OnClickCallback() {

									@Override
									public void onClick(App mApp) {
										if (mApp != null) {
											Bundle breadcrumb = new Bundle();
											breadcrumb.putSerializable(
													"statistics", statisticsMap);
											breadcrumb.putInt("gameId",
													mApp.getGameId());
											// The activity intent is replaced before the new
											// fragment is created, because its onCreate reads
											// gameId from getIntent(). The new intent carries no
											// push extras, so the next page is not treated as
											// coming from a push.
											getActivity()
													.setIntent(
															new Intent()
																	.putExtra(
																			"breadcrumb",
																			breadcrumb));
											// A fresh AppDetailsFragment replaces the whole
											// details root; commitAllowingStateLoss lets this run
											// even after state has been saved.
											getActivity()
													.getSupportFragmentManager()
													.beginTransaction()
													.replace(
															R.id.app_details_root,
															new AppDetailsFragment())
													.commitAllowingStateLoss();
											BrivoViaApplication
													.getInstance()
													.addStat(
															"btn_click",
															statisticsMap);
										}
									}
								});
						editorHorizontalLayout.addView(editorItemView);
					}
				}
			}
		}
	};

	@Override
	public void onDestroyView() {
		// Releases item drawables when the view is torn down, mirroring the cleanup in the list
		// callback.
		super.onDestroyView();
		if (editorHorizontalLayout != null
				&& editorHorizontalLayout.getChildCount() > 0) {
			for (int i = 0; i < editorHorizontalLayout.getChildCount(); i++) {
				EditorItemView view = (EditorItemView) editorHorizontalLayout
						.getChildAt(i);
				Util.releaseImageDrawable(view.getImage());
			}
			editorHorizontalLayout.removeAllViews();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_download_btn:
			clickDownloadBtn();
			break;
		default:
			break;
		}
	}

	private void clickDownloadBtn() {
		// Clicks before the base info loads are ignored.
		if (mAppBaseInfo == null) {
			return;
		}
		String url = mAppBaseInfo.getDownloadUrl();
		// 如果是市场url，以市场下载方式为主
		if (!TextUtils.isEmpty(url) && url.startsWith("market://")) {
			addState("btn_down");
			Util.openMarketUrl(getActivity(), url, null);
		} else {
			switch (mButtonState) {
			// NONE starts a new download, STOP resumes it, RESUME pauses it, and ERROR retries
			// through the same resume path.
			case BUTTON_STATE_NONE:
				downloadApp(this.mAppBaseInfo);
				break;
			case BUTTON_STATE_STOP:
				addState("btn_resume");
				resumeTask();
				break;
			case BUTTON_STATE_RESUME:
				pauseTask();
				addState("btn_pause");
				break;
			case BUTTON_STATE_ERROR:
				addState("btn_retry");
				resumeTask();
				break;
			case BUTTON_STATE_INSTALL:
				addState("btn_open");
				// Installation uses the stored record's destination path; nothing happens without
				// a record.
				if (mDownloadRecord != null) {
					CheckAndInstall.checkAndInstall(getActivity(),
							mDownloadRecord.pkgName, mDownloadRecord.appDestPath);
				}
				break;
			case BUTTON_STATE_OPEN:
				addState("btn_open");
				Util.startApp(getActivity(), mAppBaseInfo.getAppId());
				break;
			case BUTTON_STATE_NO_APK:
				addState("btn_down");
				break;
			case BUTTON_STATE_MARKET:
				addState("btn_down");
				url = mAppBaseInfo.getDownloadUrl();
				if (!TextUtils.isEmpty(url) && url.startsWith("market://")) {
					Util.openMarketUrl(getActivity(),
							mAppBaseInfo.getDownloadUrl(), null);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Records the download score and statistic first, then starts nothing if the network is
	 * unavailable. Npk apps open a dialog unless only the apk is missing.
	 */
	private void downloadApp(AppDetailsBaseInfo baseinfo) {
		if (isFromPushService) {
			RecommSysHelper.putCategoryScore(baseinfo.getCategory(),
					"score_pushservice_app_download");
		} else {
			RecommSysHelper.putCategoryScore(baseinfo.getCategory(),
					"score_app_download");
		}
		addState("btn_down");

		NetworkState networkState = BrivoViaApplication.getInstance()
				.getNetworkState();
		if (networkState == NetworkState.UNAVAILABLE) {
			Util.showToast(getActivity(), R.string.toast_msg_no_network_tip);
		} else {
			BrivoViaApplication.getInstance().addStat(
					"btn_down_detailpage",
					mStatisticsMap);
			if (mDownloadService != null) {
				String name = baseinfo.getAppName();
				String pkg = baseinfo.getAppId();
				String versionName = baseinfo.getVersionName();
				int versionCode = baseinfo.getVersionCode();
				String appUrl = baseinfo.getDownloadUrl();
				String iconUrl = baseinfo.getIconUrl();
				String signature = baseinfo.getSignature();
				if (isNpk()) {
					if (isDownloadApkOnly) {
						// The returned record becomes the tracked one, so later callbacks for this
						// package update the button.
						this.mDownloadRecord = mDownloadService
								.startDownloadTask(name, pkg, versionName,
										versionCode, appUrl, iconUrl,
										signature, gameId, 0L, 0L, null, false);
					} else {
						// The dialog reports the started task back through onDownloadCallback.
						showNpkDialog();
					}
				} else {
					this.mDownloadRecord = mDownloadService.startDownloadTask(
							name, pkg, versionName, versionCode, appUrl,
							iconUrl, signature, gameId, 0L, 0L, null, false);
				}
			}
		}
	}

	private void showNpkDialog() {
		NpkDialogController con = new NpkDialogController(getActivity(), mAppBaseInfo);
		con.showDialog(isDownloadDataOnly).setDialogDownloadCallback(this);
	}

	private void addState(String btnName) {
		// For a missing key, get returns null and TextUtils.isEmpty(null) is true, so "value" is
		// added exactly when absent. For example, gameId 42 gives "value" = "42".
		if (!mStatisticsMap.containsKey("value")
				&& TextUtils.isEmpty(mStatisticsMap.get("value"))) {
			mStatisticsMap.put("value", String.valueOf(gameId));
		}

		BrivoViaApplication.getInstance().addStat(btnName, mStatisticsMap);
	}

	@Override
	public void refreshData() {
		// Reissues the same two requests as onCreateView; the results again flow through the
		// registered callbacks.
		if (getActivity() != null) {
			mApi.getAppBaseInfo(getActivity(), gameId);
			mApi.getFeatureDetails(getActivity(), 1, 15, "editorchoice", "");
		}
	}

	private void pauseTask() {
		// The task is addressed by the record's package name and the info's version code, matching
		// how the callbacks filter.
		if (mDownloadService != null && mDownloadRecord != null) {
			mDownloadService.pauseDownloadTask(mDownloadRecord.pkgName,
					mAppBaseInfo.getVersionCode());
		}
	}

	/**
	 * With no network it shows a toast. On Wi-Fi it resumes directly. On any other network it asks
	 * for confirmation, and that dialog receives the service, app name and version code.
	 */
	private void resumeTask() {
		NetworkState networkState = BrivoViaApplication.getInstance()
				.getNetworkState();
		if (networkState == NetworkState.UNAVAILABLE) {
			Util.showToast(getActivity(), R.string.toast_msg_no_network_tip);
		} else if (networkState == NetworkState.WIFI) {
			if (mDownloadService != null && mAppBaseInfo != null
					&& mDownloadRecord != null) {
				mDownloadService.resumeDownloadTask(mDownloadRecord.pkgName,
						mAppBaseInfo.getVersionCode());
			}
		} else {
			if (mDownloadService != null) {
				DialogUtil.showConfirmContinueDlg(getActivity(),
						mDownloadService,
						mAppBaseInfo.mAppName, mAppBaseInfo.getVersionCode());
			}
		}
	}

	/**
	 * Each download callback maps to a record state: prepare and resume to 0, progress to 1, pause
	 * to 2, complete to 3 and error to 4. Cancel clears the record. The UI work is posted to the
	 * UI thread.
	 */
	@Override
	public void onPrepare(String pkg, int versionCode, long downloadedBytes,
			long fileLength) {
		onPrepareUI(pkg, versionCode);
	}

	/**
	 * File length is ignored here because progress callbacks also carry it.
	 */
	@Override
	public void onReceiveFileLength(String pkg, int versionCode,
			long fileLength) {
	}

	@Override
	public void onProgressUpdate(String pkg, int versionCode,
			long downloadedBytes, long fileLength) {
		onProgressUI(pkg, versionCode, 1,
				downloadedBytes, fileLength);
	}

	@Override
	public void onPause(String pkg, int versionCode) {
		postUIForDownloadState(pkg, versionCode, 2);
	}

	@Override
	public void onResume(String pkg, int versionCode) {
		postUIForDownloadState(pkg, versionCode, 0);
	}

	@Override
	public void onCancel(String pkg, int versionCode) {
		onCancelUI(pkg, versionCode);
	}

	@Override
	public void onComplete(String pkg, int versionCode) {
		postUIForDownloadState(pkg, versionCode, 3);
	}

	@Override
	public void onError(String pkg, int versionCode) {
		postUIForDownloadState(pkg, versionCode, 4);
	}

	/**
	 * The filter uses mAppBaseInfo's package, not the record's, so a task that just started is
	 * picked up. The record is reloaded from the DAO when it is missing or belongs to the other
	 * package, for example the apk record while the data task starts.
	 */
	private void onPrepareUI(final String pkg, final int versionCode) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAppBaseInfo != null) {
					String pkgName = mAppBaseInfo.getAppId();
					if ((pkg.equals(pkgName) || (isNpk()&&pkg
							.equals(pkgName + ".obb")))
							&& versionCode == mAppBaseInfo.getVersionCode()) {
						BrivoViaDAO dao = BrivoViaApplication.getInstance()
								.getBrivoViaDAO();
						if (mDownloadRecord == null) {
							mDownloadRecord = dao.getDownloadRecordByPkgName(pkg);
						}

						if (mDownloadRecord != null
								&& !mDownloadRecord.pkgName.equals(pkg)) {
							mDownloadRecord = dao.getDownloadRecordByPkgName(pkg);
						}
						if (mDownloadRecord != null) {
							mDownloadRecord.state = 0;
							updateViewForDownloadState();
						}
					}
				}
			}
		});

	}

	private void onProgressUI(final String pkg, final int versionCode,
			final int downloadState, final long downloadedBytes,
			final long fileLength) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Progress before a record or the info exists is dropped.
				if (mDownloadRecord == null || mAppBaseInfo == null) {
					return;
				}
				String pkgName = mDownloadRecord.pkgName;

				// A callback matches when its package equals the record's, or, for Npk apps, when
				// the record's package equals the callback's package plus ".obb", and the version
				// code equals the info's.
				if ((pkgName.equals(pkg) || (isNpk()&&pkgName
						.equals(pkg + ".obb")))
						&& versionCode == mAppBaseInfo.getVersionCode()) {
					mDownloadRecord.state = downloadState;
					mDownloadRecord.setTotalFileLength(fileLength);
					mDownloadRecord.setTotalDownloadedBytes(downloadedBytes);
					updateViewForDownloadState();
				}
			}
		});

	}

	private void onCancelUI(final String pkg, final int versionCode) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mDownloadRecord == null || mAppBaseInfo == null) {
					return;
				}
				String pkgName = mDownloadRecord.pkgName;

				if ((pkgName.equals(pkg) || (isNpk() &&pkgName
						.equals(pkg + ".obb")))
						&& versionCode == mAppBaseInfo.getVersionCode()) {
					// Clearing the record lets initButtonState recompute the button from the DAO
					// and install state.
					mDownloadRecord = null;
					initButtonState();
				}
			}
		});

	}

	private void postUIForDownloadState(final String pkg,
			final int versionCode, final int downloadState) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mDownloadRecord == null || mAppBaseInfo == null) {
					return;
				}
				String pkgName = mDownloadRecord.pkgName;

				if ((pkgName.equals(pkg) || (isNpk()&&pkgName
						.equals(pkg + ".obb")))
						&& versionCode == mAppBaseInfo.getVersionCode()) {
					mDownloadRecord.state = downloadState;
					updateViewForDownloadState();
				}
			}
		});
	}

	private void setProgress(long current, long total) {
		if (total > 0) {
			// Multiplying as long before dividing avoids int overflow; 5,242,880 of 20,971,520
			// bytes gives 25. A total of 0 or less shows 0.
			appDownloadBtn.setProgress((int) (current * 100L / total));
		} else {
			appDownloadBtn.setProgress(0);
		}
	}

	private void setDownloadBtnText(int resId) {
		// The text is skipped while detached, because getResources needs the activity.
		if (getActivity()!=null&&isAdded()) {
			appDownloadBtn.setText(getActivity().getResources().getString(resId));
		}
	}

	private boolean isNpk() {
		return Util.isNpkApp(mAppBaseInfo);
	}

	/**
	 * State 0 means waiting, 1 running with progress, 2 paused, 3 complete and 4 failed; any other
	 * value leaves the button unchanged.
	 */
	private void updateViewForDownloadState() {
		if (mDownloadRecord == null || getActivity() == null)
			return;
		switch (mDownloadRecord.state) {
		case 0:
			appDownloadBtn.setProgress(0);
			setDownloadBtnText(R.string.waitting);
			this.mButtonState = BUTTON_STATE_RESUME;
			break;
		case 1:
			setProgress(mDownloadRecord.getTotalDownloadedBytes(),
					mDownloadRecord.getTotalFileLength());
			setDownloadBtnText(R.string.pause);
			this.mButtonState = BUTTON_STATE_RESUME;
			break;
		case 3:
			appDownloadBtn.setProgress(100);
			// A complete download is offered as open only if the installed version code equals the
			// record's. A different version, a missing package or a failed lookup falls back to
			// install.
			if (Util.isAppInstalled(getActivity(), mDownloadRecord.pkgName)) {
				try {
					int versionCode = getActivity().getPackageManager()
							.getPackageInfo(mDownloadRecord.pkgName, 0).versionCode;
					if (versionCode == mDownloadRecord.versionCode) {
						setDownloadBtnText(R.string.open);
						this.mButtonState = BUTTON_STATE_OPEN;
					} else {
						setDownloadBtnText(R.string.install);
						this.mButtonState = BUTTON_STATE_INSTALL;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					setDownloadBtnText(R.string.install);
					this.mButtonState = BUTTON_STATE_INSTALL;
				}
			} else {
				setDownloadBtnText(R.string.install);
				this.mButtonState = BUTTON_STATE_INSTALL;
			}
			break;
		case 2:
			setProgress(mDownloadRecord.getTotalDownloadedBytes(),
					mDownloadRecord.getTotalFileLength());
			setDownloadBtnText(R.string.resume);
			this.mButtonState = BUTTON_STATE_STOP;
			break;
		case 4:
			// The error state passes -1 as the progress.
			appDownloadBtn.setProgress(-1);
			setDownloadBtnText(R.string.retry);
			this.mButtonState = BUTTON_STATE_ERROR;
			break;
		}
	}

	/**
	 * Reports false while detached; this also short-circuits before mAppBaseInfo is read.
	 */
	private boolean isAppInstall() {
		return getActivity() != null
				&& Util.isAppInstalled(getActivity(), mAppBaseInfo.getAppId());
	}

	@Override
	public void onDownloadCallback(DownloadRecord downloadRecord,
			boolean wifiLater) {
		// A null record from the dialog is ignored. With wifiLater the button is rebuilt from
		// stored records; otherwise later download callbacks update it.
		if (downloadRecord != null) {
			this.mDownloadRecord = downloadRecord;
			if (wifiLater) {
				initButtonState();
			}
		}
	}
}
