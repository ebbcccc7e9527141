/*
 * Shows the category list as a grid. onCreate creates an Api client and registers this fragment
 * for its category callback, onCreateView inflates the grid once and starts a request, and
 * onGetCategory fills the adapter and switches between the grid, the loading view and the
 * no-network panel. Clicking a category parses its click URL and opens either a featured
 * collection or a category detail screen. onDestroy unregisters the callback.
 */
package com.brivovia.gamecenter.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.base.ListViewDataAdapter;
import com.brivovia.gamecenter.adapter.base.ViewHolderBase;
import com.brivovia.gamecenter.adapter.base.ViewHolderCreator;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.Api;
import com.brivovia.gamecenter.model.Category;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.RoundedImageView;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;
import java.util.List;

/**
 * 分类页面
 */
public class CategoryFragment2 extends BaseFragment implements Api.OnGetCategoryCallback {

	private static final String PREFIX_FEATURED_GAME = "featured-games";
	private static final String FRAGMENT_NAME = "category";

	private Api mApi;

	/**
	 * Drawable ids for title backgrounds, cycled by grid position.
	 */
	private int[] mColors = new int[] { R.drawable.category_shape1,
			R.drawable.category_shape2, R.drawable.category_shape3,
			R.drawable.category_shape4, R.drawable.category_shape5,
			R.drawable.category_shape6, R.drawable.category_shape7,
			R.drawable.category_shape8, R.drawable.category_shape9,
			R.drawable.category_shape10, R.drawable.category_shape11 };

	private GridView mGridView;

	/**
	 * The view holders are inner-class instances, so they use this fragment's activity and colour
	 * table.
	 */
	private final ListViewDataAdapter<Category> mAdapter = new ListViewDataAdapter<Category>(
			new ViewHolderCreator<Category>() {

				@Override
				public ViewHolderBase<Category> createViewHolder() {
					return new ViewHolder();
				}
			});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApi = new Api(getActivity(), BrivoViaApplication.getInstance().getCustomUA());
		mApi.registerOnGetCategoryCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The root view is inflated only on the first call and reused after that; BaseFragment
		// detaches it in onDestroyView so it can be returned again.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.category_item, container, false);
			mGridView = (GridView) mRootView.findViewById(R.id.category_grid);
			initNoNetworkView(mRootView);

			setLoadingViewVisible(View.VISIBLE);
		}

		// Every view creation fetches the list again and reattaches the adapter and click
		// listener, including when the cached root is reused.
		getCategoryList();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// Positions outside the adapter and null items are ignored.
				if (position < 0 || position >= mAdapter.getCount()) {
					return;
				}

				Category category = mAdapter.getItem(position);
				if (category == null) {
					return;
				}

				String clickUrl = category.getClickUrl();

				if (!TextUtils.isEmpty(clickUrl)) {
					try {
						clickUrl = clickUrl.replace("http://", "");

						// 取出域名之后、".html?"之前的路径
						String temp = clickUrl.substring(
								clickUrl.indexOf("/") + 1,
								clickUrl.indexOf(".html?"));

						// Logged only after the path parses, so a URL that fails records no click
						// statistic.
						BrivoViaApplication.getInstance().addStat("btn_collection",
								FRAGMENT_NAME, "", category.getTitle());
						
						if (temp.startsWith(PREFIX_FEATURED_GAME)) {
							// For "featured-games/12" the id becomes "featured-games.12"; a path
							// with no slash throws here and is caught below.
							String[] str = temp.split("/");
							String colmid = str[0] + "." + str[1];
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("primary", FRAGMENT_NAME);
							map.put("secondary", category.getTitle());
							
							Util.openFeaturedDetail(getActivity(), colmid, map);
						} else {
							// Any other path opens the category detail, keyed by the type and the
							// title joined with a dot.
							Util.openCategoryDetail(getActivity(), category.getType()
									+ "." + category.getTitle(), null);
						}
					} catch (Exception ex) {

						Toast.makeText(getActivity(),
								getActivity().getString(R.string.category_occur_error),
								Toast.LENGTH_SHORT).show();
						ex.printStackTrace();
					}
				}
			}
		});
		return mRootView;
	}

	private void getCategoryList() {
		// Skipped when detached; otherwise the grid stays hidden until a successful callback shows
		// it.
		if (getActivity() != null) {
			mApi.getCategory(getActivity());
			mGridView.setVisibility(View.GONE);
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
	public void refreshData() {
		getCategoryList();
	}

	@Override
	public void onGetCategory(int flag, List<Category> categories) {

		// Returns without touching the views, so the loading view stays as it was.
		if (flag == Api.SUCCESS_NO_DATA) {
			return;
		}

		NetworkState state = BrivoViaApplication.getInstance()
				.getNetworkState();

		// An unavailable network shows the panel first, but a successful result below hides it
		// again.
		if (state == NetworkState.UNAVAILABLE) {
			setLoadingViewVisible(View.GONE);
			setNoNetworkVisible(View.VISIBLE);
		}

		// New data replaces the adapter contents entirely. Any other flag, or a null list, keeps
		// the previous items but shows the no-network panel.
		if (flag == Api.SUCCESS_DATA && categories != null) {
			mAdapter.getDataList().clear();
			mAdapter.getDataList().addAll(categories);
			mAdapter.notifyDataSetChanged();
			mGridView.setVisibility(View.VISIBLE);

			setLoadingViewVisible(View.GONE);
			setNoNetworkVisible(View.GONE);
		} else {
			setLoadingViewVisible(View.GONE);
			setNoNetworkVisible(View.VISIBLE);
		}
	}

	private class ViewHolder extends ViewHolderBase<Category> {

		private TextView title;
		private TextView first;
		private TextView second;
		private TextView third;
		private RoundedImageView image;
		private RelativeLayout titleLayout;

		@Override
		public View createView(LayoutInflater inflater) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.category_item_view, null);

			titleLayout = (RelativeLayout) view
					.findViewById(R.id.title_layout);
			image = (RoundedImageView) view
					.findViewById(R.id.category_content_image);
			title = (TextView) view.findViewById(R.id.category_title);
			first = (TextView) view
					.findViewById(R.id.category_content_text_first);
			second = (TextView) view
					.findViewById(R.id.category_content_text_second);
			third = (TextView) view
					.findViewById(R.id.category_content_text_third);

			return view;
		}

		@Override
		public void showData(int position, Category category) {

			title.setText(category.getTitle());
			first.setText(category.getFirst());
			second.setText(category.getSecond());
			third.setText(category.getThird());
			VolleyImageLoaderUitl.getInstance(getActivity()).loadForBitmapForListView(image,
					category.getImageUrl(), R.drawable.app_icon_default);

			// Backgrounds repeat every 11 items: position 13 uses index 2, which is
			// category_shape3.
			titleLayout.setBackgroundDrawable(getActivity().getResources()
					.getDrawable(mColors[position % mColors.length]));
		}

	}

}
