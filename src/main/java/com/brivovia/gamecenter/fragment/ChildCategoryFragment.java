/*
 * Shows a grid of categories, chosen by the int "type" argument as either the plain category list
 * or a must-play list. A tap opens either a featured-collection screen or a category detail
 * screen. onCreate builds its own Api object and registers for the category callback. onCreateView
 * inflates the layout once, attaches a new adapter, and then either shows the no-network view or
 * requests the categories. onGetCategory reveals the grid and gives the list to the adapter, or
 * shows the no-network view on failure. The grid is hidden from each request until successful data
 * arrives.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.CategoryAdapter;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Category;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;
import java.util.List;

public class ChildCategoryFragment extends BaseFragment implements
		Api.OnGetCategoryCallback {

	public static final String ARGUMENT_TYPE = "type";
	/**
	 * These values are matched against the int "type" argument and decide the palette and the
	 * statistics prefix.
	 */
	private static final int SUB_TYPE_CATEGORY = 0;
	private static final int SUB_TYPE_MUST_PLAY = 1;
	public static final String CATEGORY_KEY = "catkey";
	
	private Api mApi;
	private GridView mGridView;
	private int mType = SUB_TYPE_CATEGORY;
	private CategoryAdapter adapter;

	private static final String PREFIX_FEATURED_GAME = "featured-games";
	private static final String FRAGMENT_NAME = "category";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Api is built with the application's custom user agent. Registration follows at once
		// so that category results reach onGetCategory.
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance()
				.getCustomUA());
		mApi.registerOnGetCategoryCallback(this);
		// Missing arguments or a missing key leave the default SUB_TYPE_CATEGORY.
		if (getArguments() != null && getArguments().containsKey(ARGUMENT_TYPE)) {
			mType = getArguments().getInt(ARGUMENT_TYPE);
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mApi != null) {
			mApi.unregisterOnGetCategoryCallback(this);
			mApi.setNullable(null);
			mApi = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view survives view recreation. Inflating, the grid lookup and the initial
		// loading view happen only the first time.
		if (null == mRootView) {
			mRootView = inflater.inflate(R.layout.category_item, container,
					false);
			mGridView = (GridView) mRootView.findViewById(R.id.category_grid);
			
			initNoNetworkView(mRootView);
			setLoadingViewVisible(View.VISIBLE);
		}
		
		// A new adapter is built on every call, so earlier categories are not kept and a new
		// request follows below.
		adapter = new CategoryAdapter(getActivity());
		// Each known sub-type gets the drawable palette. Any other type value leaves the colors
		// unset.
		if(mType == SUB_TYPE_CATEGORY){
			adapter.setColors(new int[] {
				R.drawable.category_shape1, R.drawable.category_shape2,
				R.drawable.category_shape3, R.drawable.category_shape4,
				R.drawable.category_shape5, R.drawable.category_shape6,
				R.drawable.category_shape7, R.drawable.category_shape8,
				R.drawable.category_shape9, R.drawable.category_shape10,
				R.drawable.category_shape11 });
		}else if(mType == SUB_TYPE_MUST_PLAY){
			adapter.setColors(new int[] {
					R.drawable.category_shape1, R.drawable.category_shape2,
					R.drawable.category_shape3, R.drawable.category_shape4,
					R.drawable.category_shape5, R.drawable.category_shape6,
					R.drawable.category_shape7, R.drawable.category_shape8,
					R.drawable.category_shape9, R.drawable.category_shape10,
					R.drawable.category_shape11 });
		}
		
		mGridView.setAdapter(adapter);

		// setOverScrollMode needs API level 9 or higher.
		if (Build.VERSION.SDK_INT >= 9) {
			mGridView
					.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (position >= 0 && position < adapter.getCount()) {
					Category category = adapter.getItem(position);

					if (category != null) {
						String clickURL = category.getClickUrl();

						// A category without a click URL does nothing and records no statistic.
						if (TextUtils.isEmpty(clickURL)) {
							return;
						}

						try {
							// Stripping the scheme makes the first "/" separate host from path.
							// "host/featured-games/12.html?p=1" yields linkName
							// "featured-games/12". When ".html?" is absent, indexOf returns -1 and
							// substring throws, which the catch below handles.
							clickURL = clickURL.replace("http://", "");

							// path after the host, up to ".html?"
							String linkName = clickURL.substring(clickURL.indexOf("/") + 1, clickURL.indexOf(".html?"));
							// The value is the prefix plus the title: a category titled "Puzzle"
							// gives "cg.Puzzle", and "mp.Puzzle" for must-play. It is used for the
							// statistic and for navigation.
							String xpath = mType == ChildCategoryFragment.SUB_TYPE_CATEGORY ? "cg." : "mp.";
							String value = xpath + category.getTitle();
							BrivoViaApplication.getInstance().addStat(
									"btn_collection", FRAGMENT_NAME,
									"", value);

							// A featured link's first two path segments are joined with a dot:
							// "featured-games/12" gives colmid "featured-games.12". A link with
							// only one segment makes paths[1] throw, which is caught below.
							if (linkName.startsWith(PREFIX_FEATURED_GAME)) {
								String[] paths = linkName.split("/");
								String colmid = paths[0] + "." + paths[1];
								HashMap<String, String> statisticsMap = new HashMap<String, String>();
								statisticsMap.put("primary", "category");
								statisticsMap.put("secondary", value);
								
								Util.openFeaturedDetail(getActivity(), colmid, statisticsMap);
							} else {
								Util.openCategoryDetail(getActivity(), value ,null);
							}

						} catch (Exception e) {
							// Any failure while parsing or opening the target shows the category
							// error toast.
							Toast.makeText(
									getActivity(),
									getActivity().getString(
											R.string.category_occur_error),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// When offline, no request is made and the loading view is swapped for the no-network
		// view.
		NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
		if (state == NetworkState.UNAVAILABLE){
			setLoadingViewVisible(View.GONE);
			setNoNetworkVisible(View.VISIBLE);
		}else{
			mApi.getCategory(getActivity());
		}

		// The grid stays hidden until onGetCategory receives data.
		mGridView.setVisibility(View.GONE);
		return mRootView;
	}

	
	@Override
	public void onHomeClick() {
		mGridView.setSelection(0);
	}

	@Override
	public void onGetCategory(int Flag, List<Category> list) {
		// SUCCESS_NO_DATA returns before any view change, so the grid stays hidden and the loading
		// view keeps its state.
		if (Flag == Api.SUCCESS_NO_DATA) {
			return;

		} 
	
		NetworkState state = BrivoViaApplication.getInstance().getNetworkState();
		if (state == NetworkState.UNAVAILABLE){
			setLoadingViewVisible(View.GONE);
			setNoNetworkVisible(View.VISIBLE);
		}

		// Only a successful, non-null list shows the grid. Any other flag, or a null list, ends in
		// the no-network view.
		if (Flag == Api.SUCCESS_DATA && list != null) {
			mGridView.setVisibility(View.VISIBLE);
			
			setLoadingViewVisible(View.GONE);
			setNoNetworkVisible(View.GONE);
			adapter.addCategory(list);
		}else{
			setLoadingViewVisible(View.GONE);
			setNoNetworkVisible(View.VISIBLE);
		}

	}
	@Override
	public void refreshData() {
		// Refresh requests again without checking the network. It hides the grid and shows the
		// loading view until the callback answers.
		mApi.getCategory(getActivity());
		mGridView.setVisibility(View.GONE);
		setLoadingViewVisible(View.VISIBLE);
		
	}
}
