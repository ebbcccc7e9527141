/*
 * Shows a paged ranking list of apps for type "New", "Top" or "Weekly". onCreate registers for
 * rank-list results and tags the shared statistics map with primary "rank" and the lowercase type.
 * onCreateView attaches the adapter. When the parent RankFragment already holds loaded data,
 * onCreateView passes the matching list once through loadFirstData. getListData requests further
 * pages as page mCurrentPage + 1. They arrive in onGetRankList, which sends them into loadData to
 * update the adapter, page and version.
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
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.SimpleAppListItemView;

import java.util.List;

public class ChildRankFragment extends PullToRefreshListviewFragment
		implements Api.OnGetRankListCallback {

	private SimpleAppListAdapter mAdapter;
	
	/**
	 * Set once the parent's data has been used, so a recreated view does not apply it again.
	 */
	private boolean isLoadFirstData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi.registerOnGetRankListCallback(this);
		mType = getArguments().getString("type");
		
		// The type is lowercased, so "Weekly" gives secondary "weekly".
		mStatisticsMap.put("primary", "rank");
		mStatisticsMap.put("secondary", mType.toLowerCase());
	}

	@Override
	public void getListData() {
		super.getListData();
		if (isAdded() && getActivity() != null)
		{
			// After page 1 has loaded, mCurrentPage is 1 and this asks for page 2.
			int page = mCurrentPage + 1;
			mApi.getRankList(getActivity(), page, mType, mVer, PAGE_SIZE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = super.onCreateView(inflater, container, savedInstanceState);
		
		mAdapter = new SimpleAppListAdapter(getActivity());
		
		// The adapter shares this map instance with onItemClick.
		mAdapter.setStatisticsMap(mStatisticsMap);
		
		mListView.setAdapter(mAdapter);
		// The cast means this fragment expects a RankFragment parent. The type picks that parent's
		// list and version, and any other type loads nothing here.
		RankFragment parent = (RankFragment) getParentFragment();
		
		if (parent != null && parent.isLoadData){
			
			if (mType.equals("New")){
				loadFirstData(parent.code, parent.newApplist, parent.page, parent.newVer);
			}else if (mType.equals("Top")){
				loadFirstData(parent.code, parent.topApplist, parent.page, parent.topVer);
			}else if (mType.equals("Weekly")){
				loadFirstData(parent.code, parent.weeklyApplist, parent.page, parent.weeklyVer);
			}
		}
		
		
		
		return mRootView;
	}

	@Override
	public void onListViewLastItemVisible() {
		getListData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only the rows currently attached are visited. App rows release their bitmaps and stop
		// their animations.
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
	public void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetRankListCallbacks(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void onGetRankList(int Flag, List<App> list, int currentPage,
			int totalPage, String ver) {
		loadData(Flag, list, currentPage, ver);
	}
	
	private void loadData(int Flag, List<App> list, int currentPage,
			String ver) {
		if (isAdded() || getActivity() != null){
			// The loading state is closed with the received count, 0 for a null list.
			onLoadSuccess(list == null? 0 : list.size());
	
			// A response that arrives without a list view stops here, after the loading state has
			// been closed.
			if (mListView == null){
				return;
			}
			
			// SUCCESS_NO_DATA clears both status views and keeps the current page and version.
			if (Flag == Api.SUCCESS_NO_DATA) {
				setLoadingViewVisible(View.GONE);
				setNoNetworkVisible(View.GONE);
				return;
			} 
		
			if (Flag == Api.SUCCESS_DATA && list != null) {
				setNoNetworkVisible(View.GONE);
				setLoadingViewVisible(View.GONE);
				// The list is made visible on each successful page.
				mListView.setVisibility(View.VISIBLE);
				mAdapter.setAppList(list, currentPage);
				mCurrentPage = currentPage;
				// An empty version keeps the previous one for later requests.
				if (!TextUtils.isEmpty(ver)) {
					mVer = ver;
				}
				// A first page under 10 items pulls page 2 at once.
				if (currentPage == 1 && list.size() < 10){
					getListData();
				}
			}else{
				setLoadingViewVisible(View.GONE);
				setNoNetworkVisible(View.VISIBLE);
			}
		}
		
	}
	
	public void loadFirstData(int flag, List<App> list, int currentPage,
			String ver) {
		// Only the first call goes through.
		if (isLoadFirstData){
			return;
		}
		isLoadFirstData = true;
		loadData(flag, list, currentPage, ver);
	}
	


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// Header rows are subtracted first. The game id then overwrites "value" in the shared map
		// for the detail screen and the statistic.
		int index = position - mListView.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter.getCount())
		{
			App app = mAdapter.getItem(index);
			mStatisticsMap.put("value", String.valueOf(app.getGameId()));
			Util.openAppDetail(getActivity(), app.getGameId(), mStatisticsMap);
			BrivoViaApplication.getInstance().addStat(
					"btn_click", mStatisticsMap);
		}
	}

	@Override
	public void onRefresh() {
		mCurrentPage = 0;
		mVer = "";
		getListData();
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
