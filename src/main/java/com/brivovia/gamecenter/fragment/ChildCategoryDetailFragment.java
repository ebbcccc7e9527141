/*
 * Shows a paged list of apps for one category key and type. The list is filled through the Api
 * object that the base list fragment provides. onCreateView reads the type, category key and
 * statistics map from the arguments and issues the first request. getListData asks for page
 * mCurrentPage + 1. The callback onGetCategoryDetailList hands the result to the adapter and
 * advances the page and version. Pull-to-refresh and refreshData reset the page to 0 and clear the
 * version, so the next request asks for page 1 again. The callback is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.SimpleAppListAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.SimpleAppListItemView;

import java.util.HashMap;
import java.util.List;

public class ChildCategoryDetailFragment extends PullToRefreshListviewFragment  implements Api.OnGetCategoryDetailListCallback{
	private SimpleAppListAdapter mAdapter;
	private String mCatekey = "";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi.registerOnGetCategoryDetailListCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = super.onCreateView(inflater, container, savedInstanceState);

		Bundle arguments = getArguments();
		mType = arguments.getString("type");
		mCatekey = arguments.getString("catekey");
		
		// The caller may pass its own statistics map. When it is missing, a default map is built
		// whose secondary value is key.type: catekey "puzzle" with type "Top" gives "puzzle.Top".
		mStatisticsMap = (HashMap<String, String>) arguments.getSerializable("statistics");
		
		if (mStatisticsMap == null){
			mStatisticsMap = new HashMap<String, String>();
			mStatisticsMap.put("primary", "category");
			mStatisticsMap.put("secondary", mCatekey + "." + mType);
		}
		
		mAdapter = new SimpleAppListAdapter(getActivity());
		
		// The adapter gets this same map instance, so the adapter and onItemClick work on shared
		// entries.
		mAdapter.setStatisticsMap(mStatisticsMap);
		
		mListView.setAdapter(mAdapter);
		// The first page is requested only after the adapter is attached, so the callback has a
		// list to fill.
		getListData();

		return mRootView;
	}

	@Override
	public void onListViewLastItemVisible() {
		getListData();
	}

	@Override
	public void getListData() {
		super.getListData();
		// Without an attached activity there is no context for the request, so nothing is sent.
		if (isAdded() && getActivity() != null)
		{
			// After page 2 has loaded, mCurrentPage is 2 and this asks for page 3.
			int page = mCurrentPage + 1;
			mApi.getGetCategoryDetailList(getActivity(), page, mType, mCatekey, mVer, PAGE_SIZE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetCategoryDetailListCallbacks(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the rows currently attached to the list are visited. App rows release their bitmaps
		// and stop their animations.
		int size = mListView.getChildCount();
		for (int i = 0; i < size; i++) {
			View child = mListView.getChildAt(i);
			if (child instanceof SimpleAppListItemView) {
				((SimpleAppListItemView) child).cleanBitmap();
				((SimpleAppListItemView) child).clearAnimation();
			}
		}
	}

	@Override
	public void onGetCategoryDetailList(int Flag, List<App> list,
			int currentPage, int totalPage, String ver) {
		// The loading state is closed with the received count, 0 for a null list, before the flag
		// is checked.
		onLoadSuccess(list == null? 0 : list.size());
		if (BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE){
			setNoNetworkVisible(View.VISIBLE);
		}

		// Failed or empty responses leave the page and version unchanged, so the next scroll
		// requests the same page again.
		if (Flag == Api.SUCCESS_DATA && list != null) {
			mAdapter.setAppList(list, currentPage);
			mCurrentPage = currentPage;
			mTotalCount = totalPage;
			// An empty version from the server keeps the previous one for later requests.
			if (!TextUtils.isEmpty(ver)) {
				mVer = ver;
			}
			// A short first page pulls the next page at once. For example, 6 items on page 1 set
			// mCurrentPage to 1, and getListData then asks for page 2.
			if (currentPage == 1 && list.size() <10){
				getListData();
			}
		}
	}

	@Override
	public void onRefresh() {
		mCurrentPage = 0;
		mVer = "";
		getListData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// The position counts header rows. With one header, position 3 maps to adapter index 2.
		int index = position - mListView.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter.getCount()) {
			App app = mAdapter.getItem(index);
			// "value" is overwritten on each click, so both the detail screen and the statistic
			// carry the tapped game id.
			mStatisticsMap.put("value", String.valueOf(app.getGameId()));
			Util.openAppDetail(getActivity(), app.getGameId(), mStatisticsMap);
			BrivoViaApplication.getInstance().addStat(
					"btn_click", mStatisticsMap);
		}
	}

	@Override
	public void refreshData() {
		// Same reset as onRefresh, but it also shows the loading view.
		mCurrentPage = 0;
		mVer = "";
		getListData();
		setLoadingViewVisible(View.VISIBLE);
	}

}
