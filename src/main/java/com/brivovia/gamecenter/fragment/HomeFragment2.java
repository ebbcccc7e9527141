/*
 * Home page fragment that fills a scrolling column of panels from an index JSON. It first shows
 * cached disk data, or the bundled default data when offline, and then asks the server for newer
 * data. The view is created, and 200 ms later INIT_DATA loads data off the handler and registers
 * GCM. Data is parsed into indexPageData, and INIT_VIEW rebuilds every panel from it. The Api
 * callback compares the returned "ver" with the version on screen and rebuilds only when it
 * differs. timeoutHandler ends pull-to-refresh spinners and can fall back to the default JSON. In
 * onDestroy, the last good network JSON is handed to the helper to be cached.
 */
package com.brivovia.gamecenter.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.gcm.RegistrationTask;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.parcel.index.BannerData;
import com.brivovia.gamecenter.model.parcel.index.Daily3Data;
import com.brivovia.gamecenter.model.parcel.index.IndexPageData;
import com.brivovia.gamecenter.model.parcel.index.PortalDataItem;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.HomeIndexDataHelper;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.RecommSysHelper;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.common.PanelScrollViewEnhance;
import com.brivovia.gamecenter.widget.pannel.BannerPanel;
import com.brivovia.gamecenter.widget.pannel.Daily3Panel;
import com.brivovia.gamecenter.widget.pannel.GameCategoryPanel;
import com.brivovia.gamecenter.widget.pannel.HorizontalAppsPanel;
import com.brivovia.gamecenter.widget.pannel.HorizontalFeaturedsPanel2;
import com.brivovia.gamecenter.widget.pannel.RollingAppPanel;
import com.brivovia.gamecenter.widget.pannel.SingleGamePanel1;
import com.brivovia.gamecenter.widget.pannel.TopGamePanel;
import com.brivovia.gpndbooster.R;

import org.json.JSONObject;

public class HomeFragment2 extends BaseFragment implements PanelScrollViewEnhance.PanelScrollViewListener {
	/**
	 * Sent 5 s after a pull that skips the network, because the device is offline or the last
	 * request is under 30 minutes old; it only stops the spinner and shows a toast.
	 */
	private static final int VIRTUAL_PULL_DOWN = 10086;// 虚假下拉,拉刷新动作超时5s
	/**
	 * Sent 30 s after a real request; if no status-200 payload has been parsed by then, the
	 * default JSON is loaded.
	 */
	private static final int NORMAL_PULL_DOWN = 10087;// 下拉,拉刷新动作超时30s
	private boolean mPageVisible = false;
	private boolean refresh;
	protected Api mApi;
	/**
	 * Static, so it is shared by every instance: the time of the last network request. Pause and
	 * destroy reset it to 0, so the next pull always reaches the network.
	 */
	private static long refresh_interval = 0;
	private static final int THIRTY_MINUTES = 30 * 60 * 1000;
	private static final int FIVE_SECOND = 5 * 1000;//5s
	private static final int TIME_OUT_SECOND = 30 * 1000;//30s

	private static final int REFRESH_DATA = 100;//刷新数据Message
	private static final int INIT_VIEW = 101;//根据数据初始化View Message
	private static final int INIT_DATA = 102;//初始化数据Message
	/**
	 * Passed as needInitial to loadAllPanelView, so that INIT_VIEW is posted even when no data
	 * parsed; INIT_VIEW clears it.
	 */
	private boolean needInit;
	private boolean isRefreshByNetworkAvailable;
	/**
	 * Set to 1 when a status-200 JSON is parsed, 2 by refreshData and 3 by onRefresh. The
	 * NORMAL_PULL_DOWN timeout loads default data only at 0, does nothing at 1, and otherwise
	 * shows a toast.
	 */
	private int isTimeout = 0;
	private static final int FROM_NETWORK  = 110;
	private static final int FROM_LOCAL_RESOURCE = 120;
	/**
	 * FROM_LOCAL_RESOURCE means disk or default data is on screen; only then does REFRESH_DATA
	 * trigger a new request.
	 */
	private int mDataSource = FROM_NETWORK;
	/**
	 * Counts re-requests after non-200/304 responses while local data is shown, capped by
	 * maxRetryCount; onDestroy resets it to 0.
	 */
	private int retryCount;
	/**
	 * Version of the data currently displayed. A response whose ver differs from it causes a
	 * rebuild.
	 */
	private String diskJsonVer = "";
	/**
	 * Version sent with each request and updated from each successful response that carries a
	 * non-empty ver.
	 */
	private String ver = "";
	private int maxRetryCount = 2;
	/**
	 * True from the moment disk data is shown until the first 200/304 response; it gates the
	 * pre2pro statistics and the retries.
	 */
	private boolean isShowLocalIndexData;

	public IndexPageData getIndexPageData() {
		return indexPageData;
	}

	private IndexPageData indexPageData;
	private LinearLayout mContainerPanel;
	private PanelScrollViewEnhance mPanelScrollView;
	private Context mContext;
	/**
	 * Last JSON (or null) from the main-page callback, examined in onDestroy.
	 */
	private JSONObject netJson;
	private JSONObject diskJson;
	private int isNewUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecommSysHelper.createMaxResult();// 推荐业务定义数据块
		mContext = getActivity();
		mApi = new Api(mContext, BrivoViaApplication.getInstance().getCustomUA());
		// Every main-page response comes through this callback until onDestroy unregisters it.
		mApi.registerOnMainPageDataCallback(callback);
		// New-user flag sent in statistics; onDestroy clears both this field and the preference.
		isNewUser = Prefs.getSharedPreferences().getInt("pref_key_home_newuser", 0);
		initSearchKeywords();
	}
	
	/**
	 * Each timeout message first ends any running pull-to-refresh animation and then reacts by
	 * type.
	 */
	Handler timeoutHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			if (mPanelScrollView != null) {
				mPanelScrollView.stopRefresh();
			}
			switch (msg.what) {
			case VIRTUAL_PULL_DOWN:
				showNormalToast();
				break;
			case NORMAL_PULL_DOWN:
				NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
				if (state == NetworkState.UNAVAILABLE) {
					Util.showToast(mContext, R.string.connect_failure);
				}
				// Example: a first request gets no answer within 30 s, so isTimeout is still 0 and
				// the bundled default JSON is loaded instead.
				if (isTimeout == 0) {
					// Above API 10, the thread pool is chosen explicitly so the read does not
					// queue behind other AsyncTasks on the serial default executor.
					if (Build.VERSION.SDK_INT > 10) {
						new GetDefaultDataAsync().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
				   } else {
						new GetDefaultDataAsync().execute();
				   }
				} else if (isTimeout != 1) {
					showNormalToast();
				}
				break;
			}
		}
	};
	
	/**
	 * Posted to the UI thread because callers may run in TaskExecutor tasks.
	 */
	private void showNetworkErrorToast() {
		TaskExecutor.runTaskOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Util.showToast(mContext, R.string.connect_failure);
			}
		});
	}

	/**
	 * The message depends on connectivity: a failure message when offline, otherwise an "already
	 * latest" message.
	 */
	private void showNormalToast() {
		if (mContext != null) {
				NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
				if (state == NetworkState.UNAVAILABLE) {
					Util.showToast(mContext, R.string.connect_failure);
				} else {
					Util.showToast(mContext, R.string.update_latest);
				}
		 }
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_DATA:
				if (FROM_LOCAL_RESOURCE == mDataSource) {//只有显示本地数据时，才进行数据刷新
					refreshIndexPageData();
					isRefreshByNetworkAvailable = true;
				}
				break;
			case INIT_VIEW:
				// Cleared before rebuilding, so later responses pass needInitial=false unless a
				// pull sets it again.
				needInit = false;
				if (mPanelScrollView != null) {
					mPanelScrollView.stopRefresh();
				}
				initAllViewPanel();
				break;
			case INIT_DATA:
				// Data loading starts before GCM registration; both are deferred 200 ms after the
				// view is created.
				loadIndexData();
				registerMessage();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 注册GCM
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void registerMessage() {
		// Nothing is registered unless the application reports GCM support, and registration
		// exceptions are only printed.
		if(BrivoViaApplication.getInstance().isGCMSupport){
			try {
				RegistrationTask registerTask = new RegistrationTask(
						getActivity());
				if (Build.VERSION.SDK_INT > 10) {
					registerTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					registerTask.execute();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void freshDataSetOnNetWorkAvailavle() {
		// Has effect only while local data is displayed, per the REFRESH_DATA case.
		handler.sendEmptyMessage(REFRESH_DATA);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mPageVisible becomes true only in onCreateView, after mPanelScrollView exists, so start
		// is never called on a null view.
		if (mPageVisible) {
			mPanelScrollView.start(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mPageVisible = true;
		mLayoutInflater = inflater;
		mContainer = container;
		// The root view is kept across view re-creation, so inflating and scheduling INIT_DATA
		// happen once; a reused view only restarts scrolling.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.main_scroll_view, container,
					false);
			setLoadingViewVisible(View.VISIBLE);
			initNoNetworkView(mRootView);
			mPanelScrollView = (PanelScrollViewEnhance) this.mRootView
					.findViewById(R.id.main_scroll_view);
			// Hidden until initAllViewPanel runs, while the loading view shows.
			mPanelScrollView.setVisibility(View.GONE);
			mPanelScrollView.setPanelScrollViewListener(this);
			mContainerPanel = (LinearLayout) mRootView
					.findViewById(R.id.main_container);
			handler.sendEmptyMessageDelayed(INIT_DATA, 200);
		} else {
			mPanelScrollView.start(false);
		}
		return mRootView;
	}

	private void loadIndexData() {
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				BrivoViaApplication application = BrivoViaApplication.getInstance();
				// Disk cache first; the bundled default JSON is read only when there is no cache
				// and the network is unavailable.
				diskJson = application.getHomeIndexDataHelper().readDiskJson();
				application.getHomeIndexDataHelper().startTimerTask();
				NetworkState state = application.getNetworkState();
				int volleyRequestDelay = 0;
				if (diskJson == null) {
					if (state == NetworkState.UNAVAILABLE) {
						try {
							diskJson = application.getHomeIndexDataHelper().readDefaultJson();
						} catch (Exception e) {
							e.printStackTrace();
						}
						application.addStat("btn_loaded_pre",
								BrivoViaApplication.getInstance().getNetworkState().getName(),
								android.os.Build.VERSION.RELEASE, android.os.Build.MODEL);
					}
				}
				// Only a status-200 document is shown as local data. It is built with
				// needInitial=false, and the network request is delayed 500 ms instead of 0.
				if (diskJson != null && 200 == diskJson.optInt("status")) {
					int diskBitmapCount = application.getHomeIndexDataHelper().getDiskBitmapCount();
					application.addStat("00_home_pre_count", application.getNetworkState().getName(), "", String.valueOf(diskBitmapCount));
					
					int indexDataFlag = Prefs.getSharedPreferences().getInt("pref_key_home_index_data", 0);
					application.addStat("00_show_pre_done", application.getNetworkState().getName(), String.valueOf(isNewUser), String.valueOf(indexDataFlag));
					mDataSource = FROM_LOCAL_RESOURCE;
					diskJsonVer = diskJson.optString("ver");
					ver = diskJsonVer;
					loadAllPanelView(diskJson, false, 1);
					needInit = true;
					LogUtils.v("load disk json");
					volleyRequestDelay = 500;
					isShowLocalIndexData = true;
				}
				// A request is always scheduled, even when local data was shown, so the newer
				// version can replace it.
				refreshIndexPageDataRetry(volleyRequestDelay);
			}
		});
	}

	private void loadAllPanelViewAnysc(final JSONObject jsonObject,
			final boolean needInitial, final int fromNetwork) {
		TaskExecutor.executeTask(new Runnable() {
			@Override
			public void run() {
				loadAllPanelView(jsonObject, needInitial, fromNetwork);
			}
		});
	}

	/**
	 * fromNetwork is passed along but not read here. On the first load, invalid JSON falls back to
	 * the default JSON. Once data exists, invalid JSON keeps the old data.
	 */
	private void loadAllPanelView(JSONObject jsonObject, boolean needInitial, int fromNetwork) {
		try {
			if (indexPageData == null) {
				if (jsonObject != null
						&& 200 == jsonObject.optInt("status")) {
					// Tells the NORMAL_PULL_DOWN timeout that valid data arrived, so it neither
					// reloads defaults nor shows a toast.
					isTimeout = 1;
					indexPageData = IndexPageData.parse(jsonObject);
				} else {
					// If reading the default JSON fails or returns null, the catch below shows the
					// no-network view.
					diskJson = BrivoViaApplication.getInstance().getHomeIndexDataHelper().readDefaultJson();
					diskJsonVer = diskJson.optString("ver");
					ver = diskJsonVer;
					indexPageData = IndexPageData.parse(diskJson);
					BrivoViaApplication.getInstance().addStat("btn_loaded_pre",
							BrivoViaApplication.getInstance().getNetworkState().getName(),
							android.os.Build.VERSION.RELEASE,
							android.os.Build.MODEL);
					mDataSource = FROM_LOCAL_RESOURCE;
				}
			} else {
				// Only status 200 is parsed, so a 304 body that reaches this method keeps the
				// existing data and marks it local.
				if (jsonObject != null
						&& 200 == jsonObject.optInt("status")) {
					isTimeout = 1;
					indexPageData = IndexPageData.parse(jsonObject);
				} else {
					//the network data is invalid, keep displaying the old resource data
					mDataSource = FROM_LOCAL_RESOURCE;
				}
			}
			if(indexPageData != null || needInitial){//防止首次请求网络返回异常
				// Panel building goes through the handler 100 ms later. With null data,
				// initAllViewPanel still hides the loading view and shows the scroll view.
				handler.sendEmptyMessageDelayed(INIT_VIEW, 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Parsing errors switch from the loading view to the no-network view.
			TaskExecutor.runTaskOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setLoadingViewVisible(View.GONE);
					setNoNetworkVisible(View.VISIBLE);
					showNetworkErrorToast();
				}
			});
		}
	}

	private void refreshIndexPageData() {
		// REFRESH_DATA sets this back to true right after this call, so it is true only for
		// refreshes started by network recovery.
		isRefreshByNetworkAvailable = false;
		Message message = new Message();
		message.what = NORMAL_PULL_DOWN;
		// Removing the pending message first keeps at most one 30 s timeout queued.
		this.timeoutHandler.removeMessages(NORMAL_PULL_DOWN);
		this.timeoutHandler.sendMessageDelayed(message, TIME_OUT_SECOND);
		// The current ver is sent with the request, and the answer arrives in callback.
		mApi.getMainPageJson(mContext, 1, 10, ver, 1);
	}

	private Api.OnGetMainPageDataCallback callback = new Api.OnGetMainPageDataCallback() {
		@Override
		public void OnGetMainPageDataList(final int code,
				final JSONObject jsonObject, final int page,
				final int totalCount) {
			if (mPanelScrollView != null) {
				mPanelScrollView.stopRefresh();
			}
			if (jsonObject != null) {
				int status = jsonObject.optInt("status");
				// Both 200 and 304 count as success and mark the data as coming from the network.
				if (200 == status || 304 == status) {
					mDataSource = FROM_NETWORK;
					if (isShowLocalIndexData) {
						isShowLocalIndexData = false;
						BrivoViaApplication application = BrivoViaApplication.getInstance();
						int indexDataFlag = Prefs.getSharedPreferences().getInt("pref_key_home_index_data", 0);
						application.addStat("00_pre2pro_success", application.getNetworkState().getName(), String.valueOf(isNewUser), String.valueOf(indexDataFlag));
					}
					String temp = jsonObject.optString("ver");
					// An empty ver in the response keeps the previous version.
					if (!TextUtils.isEmpty(temp)) {
						ver = temp;
					}
					LogUtils.w("ver-----" + ver);
					LogUtils.w("disk-----" + diskJsonVer);
					// Example: the disk shows ver "a" and the response says "b", so panels are
					// rebuilt and diskJsonVer becomes "b"; a later "b" response does not rebuild.
					if (!diskJsonVer.equals(ver)) {
						loadAllPanelViewAnysc(jsonObject, needInit, 1);
						diskJsonVer = ver;
						LogUtils.e("load volly json");
					} else if (isRefreshByNetworkAvailable) {
						// Same version, but the request came from network recovery, so existing
						// panels are refreshed in place.
						mPanelScrollView.update();
						LogUtils.d("PanelScrollView   update");
					}
				} else {//网络请求返回值不为200或304时的情况
					// Other statuses re-request immediately, at most twice, and only while local
					// data is shown.
					if (isShowLocalIndexData && retryCount < maxRetryCount) {
						retryCount++;
						refreshIndexPageDataRetry(0);
					}
				}
			} else {//网络请求结果为null时的情况
				// A null result goes to loadAllPanelView: the first load falls back to default
				// data, and later loads keep what is shown.
				loadAllPanelViewAnysc(jsonObject, needInit, 0);
			}
			// 保存网络数据，onDestroy时写入缓存
			netJson = jsonObject;
		}
	};

	private void refreshIndexPageDataRetry(int time) {
		// Runs after time ms; the request time it records makes pulls within the next 30 minutes
		// skip the network.
		TaskExecutor.scheduleTask(time, new Runnable() {

			@Override
			public void run() {
				BrivoViaApplication application = BrivoViaApplication
						.getInstance();
				if (isShowLocalIndexData) {
					int indexDataFlag = Prefs.getSharedPreferences().getInt(
							"pref_key_home_index_data", 0);
					application.addStat("00_pre2pro_request", application
							.getNetworkState().getName(),
							String.valueOf(isNewUser),
							String.valueOf(indexDataFlag));
				}
				refreshIndexPageData();
				refresh_interval = System.currentTimeMillis();
			}
		});
	}

	private void initAllViewPanel() {
		// Panels are built only while attached, with a context and status-200 data. Otherwise the
		// view is just revealed, with no panels.
		if (isAdded() && mContext != null && indexPageData != null && indexPageData.status.intValue() == 200) {
			LogUtils.d(">>>>>>>>>>>>>>>panel: rebuild main panel, time: " + System.currentTimeMillis());
			
			boolean isFirst = true;
			// Old panels are removed first, so each rebuild replaces rather than appends.
			mPanelScrollView.removeAllPanel();
			setLoadingViewVisible(View.VISIBLE);
			
			// BannerPanel
			if (indexPageData.bannerData != null) {
				BannerData data = indexPageData.bannerData;
				BannerPanel banner = new BannerPanel(mContext);
				banner.bindData(data.banners);
				// Only the first panel hides its top divider; banner and Daily3 panels do this,
				// and other types just clear isFirst.
				if (isFirst) {
					banner.showTopDivider(false);
					isFirst = false;
				}
				addPanel(banner);
			}
	
			// Daily3
			if (indexPageData.daily3Data != null) {
				Daily3Data data = indexPageData.daily3Data;
				Daily3Panel panel = new Daily3Panel(mContext);
				panel.bindData(data);
				if (isFirst) {
					panel.showTopDivider(false);
					isFirst = false;
				}
				addPanel(panel);
			}

			if (mContext != null) {
				mApi.updateNewUserFlag(mContext);
			}
		
			if (isAdded() && mContext != null && indexPageData.portalData != null
					&& indexPageData.portalData.portals != null) {
				// Panels follow the order of the portal list; null items are skipped. Types are
				// matched case-insensitively, and items of an unmatched type or with null data add
				// no panel.
				for (int i = 0; i < indexPageData.portalData.portals.size(); i++) {
					PortalDataItem item = indexPageData.portalData.portals.get(i);
					if (item == null) {
						continue;
					}
						
					if (item.type.equalsIgnoreCase(PortalDataItem.BANNER_TYPE)
							&& item.bannerData != null) {
						BannerData data = item.bannerData;
						BannerPanel banner = new BannerPanel(mContext);
						banner.bindData(data.banners);
						if (isFirst) {
							isFirst = false;
							banner.showTopDivider(false);
						}
						addPanel(banner);
					} else if (item.type.equalsIgnoreCase(PortalDataItem.DAILY3_TYPE) && item.daily3Data != null) {
						Daily3Data data = item.daily3Data;
						Daily3Panel panel = new Daily3Panel(mContext);
						panel.bindData(data);
						if (isFirst) {
							isFirst = false;
							panel.showTopDivider(false);
						}
						addPanel(panel);
					} else if (item.type.equalsIgnoreCase(PortalDataItem.GAME_TYPE) && item.datas != null) {
						// liststyle "h" gives a horizontal list; any other style gives
						// TopGamePanel, which is linked to the scroll view.
						if (item.liststyle.equalsIgnoreCase("h")) {
							HorizontalAppsPanel topBalnel = new HorizontalAppsPanel(mContext);
							topBalnel.bindData(item);
							if(isFirst){
								isFirst = false;
							}
							addPanel(topBalnel);
						} else {
							TopGamePanel topBalnel = new TopGamePanel(mContext);
							topBalnel.setScrollViewParent(mPanelScrollView);
							topBalnel.bindData(item);
							if (isFirst) {
								isFirst = false;
							}
							addPanel(topBalnel);
						}
					} else if (item.type.equalsIgnoreCase(PortalDataItem.FEATURE_TYPE) && item.datas != null) {
						HorizontalFeaturedsPanel2 fp = new HorizontalFeaturedsPanel2(mContext);
						fp.bindData(item);
						if (isFirst) {
							isFirst = false;
						}
						addPanel(fp);
					} else if(item.type.equalsIgnoreCase(PortalDataItem.SINGLEGAME_TYPE) && item.datas != null){
						SingleGamePanel1 fp = new SingleGamePanel1(mContext);
						fp.bindData(item);
						if (isFirst) {
							isFirst = false;
						}
						addPanel(fp);
					} else if (item.type.equalsIgnoreCase(PortalDataItem.CATEGORY_TYPE) && item.datas != null) { // 游戏分类
						GameCategoryPanel categorysBalnel = new GameCategoryPanel(
								mContext);
						categorysBalnel.bindData(item);
						if (isFirst) {
							isFirst = false;
						}
						addPanel(categorysBalnel);
					} else if(item.type.equalsIgnoreCase(PortalDataItem.ROLLING_TYPE) && item.datas != null){
						RollingAppPanel rollingPanel = new RollingAppPanel(mContext);
						rollingPanel.bindData(item);
						if (isFirst) {
							isFirst = false;
						}
						addPanel(rollingPanel);
					}
				}
			}
		}
		
		mPanelScrollView.setVisibility(View.VISIBLE);
		// Becomes true at the first onRefresh and is not cleared in this class, so every later
		// rebuild also calls refresh.
		if (refresh) {
			mPanelScrollView.refresh();
		}

		setLoadingViewVisible(View.GONE);
		setNoNetworkVisible(View.GONE);
		// Scrolling starts 500 ms after the panels are attached.
		TaskExecutor.scheduleTaskOnUiThread(500, new Runnable() {
			
			@Override
			public void run() {
				mPanelScrollView.start(true);
			}
		});
		LogUtils.d(">>>>>>>>>>panel: finish building main panel, time: " + System.currentTimeMillis());
	}

	private void addPanel(View panel) {
		// Panels are full width with their own height, stacked in the order added.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		panel.setLayoutParams(layoutParams);
		mContainerPanel.addView(panel);
	}

	@Override
	public void refreshData() {
		if (isAdded() && mContext != null) {
			setNoNetworkVisible(View.GONE);
			setLoadingViewVisible(View.VISIBLE);
			// With value 2, the 30 s timeout shows a toast instead of loading default data, unless
			// a valid response sets it to 1.
			isTimeout = 2;
			refreshIndexPageData();
		}
	}

	@Override
	public void onPause() {
		// Forces the next pull after resuming to go to the network.
		refresh_interval = 0;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		RecommSysHelper.createMaxResult();// 推荐业务定义数据块
		mApi.unregisterOnMainPageDataCallbacks(callback);
		refresh_interval = 0;
		HomeIndexDataHelper homeIndexDataHelper = BrivoViaApplication
				.getInstance().getHomeIndexDataHelper();
		// A valid last response (200 or 304) is passed to the helper to decode; otherwise the
		// helper is asked to request once.
		if(netJson != null && (netJson.optInt("status") == 200 || netJson.optInt("status") == 304)){
			homeIndexDataHelper.decodeJsonWithNetwork(netJson);
		}else{
			homeIndexDataHelper.requestOnce();
		}
		// Pending timeouts and INIT messages are dropped so that none reaches the destroyed
		// fragment.
		timeoutHandler.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		homeIndexDataHelper.stopTimerTask();
		isNewUser = 0;
		Prefs.putObj("pref_key_home_newuser", Integer.valueOf(0));
		retryCount = 0;
		mPanelScrollView.stop(true);
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		refresh = true;
		needInit = true;
		isTimeout = 3;
		Message message = new Message();
		// Example: last request 10 minutes ago, 10 < 30, so a 5 s fake refresh follows. After 40
		// minutes online, a real request is made with a 30 s timeout; offline, it is again a fake
		// refresh.
		if (refresh_interval + THIRTY_MINUTES < System.currentTimeMillis()) {
			NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
			if (state == NetworkState.UNAVAILABLE) {
				message.what = VIRTUAL_PULL_DOWN;
				this.timeoutHandler.removeMessages(VIRTUAL_PULL_DOWN);
				this.timeoutHandler.sendMessageDelayed(message, FIVE_SECOND);
			} else {
				mApi.getMainPageJson(mContext, 1, 10, ver, 1);
				refresh_interval = System.currentTimeMillis();
				message.what = NORMAL_PULL_DOWN;
				this.timeoutHandler.removeMessages(NORMAL_PULL_DOWN);
				this.timeoutHandler.sendMessageDelayed(message, TIME_OUT_SECOND);
			}
		} else {
			message.what = VIRTUAL_PULL_DOWN;
			this.timeoutHandler.removeMessages(VIRTUAL_PULL_DOWN);
			this.timeoutHandler.sendMessageDelayed(message, FIVE_SECOND);
		}
	}

	/**
	 * 获取搜索热词
	 */
	private void initSearchKeywords() {
		long updateTime = Prefs.getSharedPreferences().getLong("search_keywords_time", 0);
		long now = System.currentTimeMillis();
		// 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which fits in an int. With no stored time, the
		// default of 0 makes the first run fetch.
		if (now - updateTime > 3 * 24 * 60 * 60 * 1000) { // 隔3天更新一次
			mApi.getSearchHotkeys(mContext);
			LogUtils.v("Init search keywords from server...");
		}
	}

	/**
	 * Reads the bundled default JSON as a fallback after a 30 s request timeout.
	 */
	private class GetDefaultDataAsync extends
			AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject json = null;
			try {
				json = BrivoViaApplication.getInstance().getHomeIndexDataHelper().readDefaultJson();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mPanelScrollView != null) {
				mPanelScrollView.stopRefresh();
			}
			// A readable default becomes the local data and its version, and panels are loaded
			// asynchronously. A failure shows the no-network view and a toast.
			if (null != result) {
				diskJson = result;
				mDataSource = FROM_LOCAL_RESOURCE;
				diskJsonVer = diskJson.optString("ver");
				ver = diskJsonVer;
				loadAllPanelViewAnysc(result, needInit, 0);
				LogUtils.e("load local json");
				BrivoViaApplication.getInstance().addStat("btn_loaded_pre",
						BrivoViaApplication.getInstance().getNetworkState().getName(),
						android.os.Build.VERSION.RELEASE,
						android.os.Build.MODEL);
			}else{
				setNoNetworkVisible(View.VISIBLE);
				showNetworkErrorToast();
				setLoadingViewVisible(View.GONE);
			}
			super.onPostExecute(result);
		}
	}
}
