/*
 * Shows the paged app list of one featured column, named by the launching intent's "colmid" extra,
 * under a header that shows the column's name, description and icon. onCreate registers the
 * details callback and builds the statistics map from intent extras. onCreateView sets up the
 * adapter and header and asks for the first page. The callback appends each page, stores the page
 * number and version for the next request, and may chain another request. When opened from a push
 * notification, it marks that notification clicked, logs a click stat, and logs a display-done
 * stat once after the first successful load.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.RoundedImageView;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;
import java.util.List;

public class FeaturedDetailsFragment extends PullToRefreshListviewFragment {

	private RoundedImageView headerIcon;
	private TextView headerTitle;
	private TextView headerDescription;
	private View headerView;
	
	private boolean isFromPushService;
	
	private boolean loadComplete;
	
	private int fromGcm;
	
	private SimpleAppListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any request so that responses to getListData reach this fragment;
		// onDestroy removes it again.
		mApi.registerOnGetFeatureDeatialsCallback(mOnGetFeatureDeatialsCallback);
		Intent intent = getActivity().getIntent();
		// Precondition: the intent must carry a "statistics" map, because the next line reads from
		// it without a null check.
		mStatisticsMap = (HashMap<String, String>) intent.getSerializableExtra("statistics");
		if(TextUtils.isEmpty(mStatisticsMap.get("primary"))){
			mStatisticsMap.put("primary", "featured");
        }
		// A non-empty type becomes a dotted prefix on "secondary": type "Hot" with secondary
		// "list" gives "Hot.list"; with no type, the value is rebuilt unchanged.
		String type = getActivity().getIntent().getStringExtra("type");
		if (!TextUtils.isEmpty(type)) {
			type = type + ".";
		}else {
			type = "";
		}
		mStatisticsMap.put("secondary", type + mStatisticsMap.get("secondary"));
		
		isFromPushService = intent.getBooleanExtra("from_push_service", false);
		if (isFromPushService) {
			BrivoViaApplication.getInstance().setAppEntranceIfNone("popup");

			// Missing extras read as 0.
			int msgId = intent.getIntExtra("notifications_id", 0);
			int itype = intent.getIntExtra("notifications_type", 0);
			fromGcm = intent.getIntExtra("from_gcm", 0);
			String action = "msg_click";
			// fromGcm == 1 picks the gcm_* stat names over msg_*; the callback makes the same
			// choice for the display-done stat.
			if (fromGcm == 1) {
				action = "gcm_click";
			}

			// 更新消息的状态：已点击
			BrivoViaApplication.getInstance().getBrivoViaDAO()
					.updateNotificationsStatus(msgId, NotificationsPushService.NOTIFICATIONS_STATUS_CLICKED);
			// 统计
			String screenParam = "";
			// The screen flag is sent as "1" when set and as an empty string otherwise.
			if (intent.getBooleanExtra("screen", false)) {
				screenParam = "1";
			}

			BrivoViaApplication.getInstance().addStat(action,
					String.valueOf(msgId), String.valueOf(itype), screenParam);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		
		mAdapter = new SimpleAppListAdapter(getActivity());
		
		// The header is added before setAdapter because older ListView versions reject
		// addHeaderView after an adapter is set.
		initHeaderView();
		
		mAdapter.setStatisticsMap(mStatisticsMap);
		mListView.setAdapter(mAdapter);
		getListData();
		return mRootView;
	}
	
	private void initHeaderView(){
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.feature_details_header, null);
		headerIcon = (RoundedImageView) headerView.findViewById(R.id.feature_details_header_icon);
		headerTitle = (TextView) headerView.findViewById(R.id.feature_details_header_title);
		headerDescription = (TextView) headerView.findViewById(R.id.feature_details_header_description);
		mListView.addHeaderView(headerView);
		// Stays hidden until page 1 arrives with data.
		headerView.setVisibility(View.GONE);
	}

	@Override
	public void getListData() {
		super.getListData();
		if (isAdded() && getActivity() != null) {
			// Pages are 1-based: mCurrentPage 0 means nothing is loaded yet, so page 1 is
			// requested. mVer is sent with each request and cleared on refresh.
			int page = mCurrentPage +1;
			mApi.getFeatureDetails(getActivity(), page, PAGE_SIZE, getActivity().getIntent().getStringExtra("colmid"), mVer);
		}
	}

	@Override
	public void onDestroy() {
		Util.releaseImageDrawable(headerIcon);
		super.onDestroy();
		if (mApi != null) {
			if(mOnGetFeatureDeatialsCallback != null){
				mApi.unregisterOnGetFeatureDeatialsCallback(mOnGetFeatureDeatialsCallback);
			}
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions count the header row, so they are shifted to adapter indexes; a tap
		// on the header gives a negative index and is ignored.
		position -= mListView.getHeaderViewsCount();
		if (position >= 0 && position < mAdapter.getCount()) {
			App app = mAdapter.getItem(position);
			// "value" is written into the shared map, so the detail screen and the click stat both
			// get this game id. It stays in the map until the next click replaces it.
			mStatisticsMap.put("value", String.valueOf(app.getGameId()));
			Util.openAppDetail(getActivity(), app.getGameId(), mStatisticsMap);
			BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
		}
	}
	
	@Override
	public void onListViewLastItemVisible() {
		getListData();
	};
	
	@Override
	public void refreshData() {
		// Resets paging like onRefresh and also shows the loading view.
		mCurrentPage = 0;
		mVer="";
		getListData();
		setLoadingViewVisible(View.VISIBLE);
	}
	
	@Override
	public void onRefresh() {
		mCurrentPage = 0;
		mVer="";
		getListData();
	}
	
	private Api.OnGetFeatureDeatialsCallback mOnGetFeatureDeatialsCallback = new Api.OnGetFeatureDeatialsCallback() {
		@Override
		public void onGetFeatureDeatials(int code, List<App> list, int page,
				int totalCount, String ver, String img, String desc,
				String name, String colmid) {
            // Load state is updated with the item count (0 for a null list) before the result
            // codes are checked, so failed loads also end the loading UI.
            onLoadSuccess(list == null ? 0 : list.size());
            if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE) {
                setNoNetworkVisible(View.VISIBLE);
            }
            // Only a SUCCESS_DATA response with a non-null list goes past this point.
            if (code == Api.SUCCESS_NO_DATA || code != Api.SUCCESS_DATA || list == null) {
        		return;
        	}
            // The header is filled only from page 1, which carries the column's image, name and
            // description.
            if(page == 1){
            	headerView.setVisibility(View.VISIBLE);
            	headerTitle.setText(name);
            	headerDescription.setText(desc);
                VolleyImageLoaderUitl.getInstance(getActivity()).load(headerIcon, img);
            }
			mAdapter.setAppList(list,page);
			// The next getListData asks for page + 1.
			mCurrentPage = page;
			mTotalCount = totalCount;
			// An empty version keeps the earlier one.
			if(!TextUtils.isEmpty(ver)){
				mVer = ver;
			}
			// A short first page pulls the next page at once: for example, 7 items on page 1
			// trigger a request for page 2.
			if (page == 1 && list.size() < 10) {
				getListData();
			}

			// 统计
			if (loadComplete == false && getActivity() != null) {
				Intent intent = getActivity().getIntent();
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

					BrivoViaApplication.getInstance().addStat(action,
							String.valueOf(NOTIFICATIONS_ID),
							String.valueOf(NOTIFICATIONS_TYPE), screenParam);
				}
				loadComplete = true;

			}
        }
	};
}
