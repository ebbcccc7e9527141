/*
 * Shows a paged list of featured collections of type "Hot" or "All". Tapping an item opens a
 * featured detail screen. The first page can come from the parent FeaturedFragment, which holds
 * loaded lists and versions for both types. loadFirstData feeds that data into loadData at most
 * once per instance. Later pages are requested by getListData for page mCurrentPage + 1 and arrive
 * in onGetFeaturedList, which passes every response into the same loadData path. loadData attaches
 * the adapter on the first successful result and advances the page and version.
 */
package com.brivovia.gamecenter.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.FeaturedAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Featured;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.util.List;

public class ChildFeaturedFragment extends PullToRefreshListviewFragment
		implements Api.OnGetFeaturedListCallback {

	private FeaturedAdapter mAdapter;

	public final String TYPE_HOT = "Hot";
	public final String TYPE_ALL = "All";

	/**
	 * Set once the parent's data has been used, so a recreated view does not apply it a second
	 * time.
	 */
	private boolean isLoadFirstData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi.registerOnGetFeaturedListCallback(this);
		// The arguments must contain "type", because onCreateView dereferences mType.
		mType = getArguments().getString("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		int collection_item = R.layout.all_item;
		// "All" uses all_item and keeps the list's divider and padding. Any other type is laid out
		// as Hot, with hot_item, a divider height and horizontal padding. The adapter's flag is
		// true only in that case.
		if (mType.equals(TYPE_ALL)) {
			collection_item = R.layout.all_item;
			mAdapter = new FeaturedAdapter(getActivity(), collection_item, false);
		} else {
			collection_item = R.layout.hot_item;
			mListView.setDividerHeight(getActivity().getResources()
					.getDimensionPixelSize(R.dimen.listitem_divider_height));
			int divider = getResources().getDimensionPixelSize(R.dimen.featured_hot_padding_horizontal);
			mListView.setPadding(divider, 0, divider, 0);
			mAdapter = new FeaturedAdapter(getActivity(), collection_item, true);
		}

		
		// The parent is cast to FeaturedFragment, so this fragment expects to be nested in one.
		// When the parent has loaded data, the type selects its list and version. Types other than
		// "Hot" and "All" load nothing here.
		FeaturedFragment parent = (FeaturedFragment) getParentFragment();
		if (parent != null && parent.isLoadData){
			if (mType.equals("Hot")){
				loadFirstData(parent.code, parent.hotList, parent.page, parent.hotVer);
			}else if (mType.equals("All")){
				loadFirstData(parent.code, parent.allList, parent.page, parent.allVer);
			}
		}
		
		return rootView;
	}

	@Override
	public void onListViewLastItemVisible() {
		getListData();
	}

	@Override
	public void getListData() {
		super.getListData();
		if(isAdded() && getActivity() != null){
			int page = mCurrentPage + 1;
			mApi.getFeaturedList(getActivity(), page, mType, mVer, PAGE_SIZE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetFeaturedListCallbacks(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}

	@Override
	public void onGetFeaturedList(int Flag, List<Featured> list,
			int currentPage, int totalPage, String ver, int hotSize,
			String hotVer, String allVer) {
		// totalPage, hotSize, hotVer and allVer are not used. Only the flag, list, page and
		// version reach loadData.
		loadData(Flag, list, currentPage, ver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		// Header rows are subtracted from the position before indexing the adapter.
		int index = position - mListView.getHeaderViewsCount();
		if (index >= 0 && index < mAdapter.getCount())
		{
			Featured data = mAdapter.getItem(index);
			// The collection name goes into the shared map as secondary. The type is lowercased,
			// so "Hot" becomes "hot" in the intent and gives the statistic value "hot.<name>".
			mStatisticsMap.put("secondary", data.getName());
			Intent intent = Util.createFeaturedDetailIntent(getActivity(), String.valueOf(data.getId()), mStatisticsMap);
			intent.putExtra("type", mType.toLowerCase());
			intent.putExtra("imageUrl", data.getImageUrl());
			startActivity(intent);
			BrivoViaApplication.getInstance()
					.addStat(
							"btn_collection",
							"featured",
							"",
							mType.toLowerCase() + "." + data.getName());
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
		mCurrentPage = 0;
		mVer = "";
		getListData();
		setLoadingViewVisible(View.VISIBLE);
	}

	public void loadData(int flag, List<Featured> list, int currentPage,
			String ver) {
		if (isAdded() || getActivity() != null){
			
			// The loading state is closed with the received count, 0 for a null list, before the
			// flag is examined.
			onLoadSuccess(list == null? 0 : list.size());
			// SUCCESS_NO_DATA clears both status views and leaves the list, page and version as
			// they were.
			if (flag == Api.SUCCESS_NO_DATA) {
				setLoadingViewVisible(View.GONE);
				setNoNetworkVisible(View.GONE);
				return;
			} 

			if (flag == Api.SUCCESS_DATA && list != null) {
				setNoNetworkVisible(View.GONE);
				setLoadingViewVisible(View.GONE);
				// onCreateView never sets the adapter, so the first successful result attaches it.
				if (mListView.getAdapter() == null) {
					mListView.setAdapter(mAdapter);
				}
				// Page 1 is passed with true, and every later page with false.
				mAdapter.setList(list, currentPage == 1? true: false);
				mCurrentPage = currentPage;
				if (!TextUtils.isEmpty(ver)) {
					mVer = ver;
				}
				// A first page under 10 items pulls page 2 at once, because mCurrentPage is now 1.
				if (currentPage == 1 && list.size() < 10){
					getListData();
				}
				setNoNetworkVisible(View.GONE);
			}else{
				setLoadingViewVisible(View.GONE);
				setNoNetworkVisible(View.VISIBLE);
			}
		}
		
	}
	
	public void loadFirstData(int flag, List<Featured> list, int currentPage,
			String ver) {
		// Only the first call goes through, so the parent's data is applied once per instance.
		if (isLoadFirstData){
			return;
		}
		isLoadFirstData = true;
		loadData(flag, list, currentPage, ver);
	}

}
