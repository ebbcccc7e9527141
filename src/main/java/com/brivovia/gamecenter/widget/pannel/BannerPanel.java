/*
 * Home-page banner carousel: bindData stores a Banner list, and onPreload turns it into pages of
 * an auto-scrolling ViewPager, or marks the panel failed and hides it when the list is null or
 * empty. A page listener keeps the indicator on the selected page. Auto-scroll starts when pages
 * are built and when the panel becomes visible, and stops when it becomes invisible or is
 * destroyed. A banner click picks its target from the adkey prefix and banner type, puts a
 * secondary stat and logs btn_collection.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.adapter.AutoScrollViewPager;
import com.brivovia.gamecenter.adapter.SimpleViewPagerAdapter;
import com.brivovia.gamecenter.model.parcel.index.Banner;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.ViewPagerIndicatorLayout;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 街机大厅首页 Banner panel
 */
public class BannerPanel extends ViewPanel {
	private AutoScrollViewPager mViewPager;
	private ViewPagerIndicatorLayout mIndicatorLayout;
	/**
	 * Page views from the last setupBannerView, kept so their images can be released before the
	 * next rebuild.
	 */
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Replaced by reference in bindData and may become null; onPreload checks for that.
	 */
	private List<Banner> mBannerList = new ArrayList<Banner>();
	private View topDivider;

	public BannerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public BannerPanel(Context context) {
		super(context);
		setupViews();
	}

	private void setupViews() {
		mInflater.inflate(R.layout.panel_banner_view, this);
		mIndicatorLayout = (ViewPagerIndicatorLayout) findViewById(R.id.indicator_layout);
		mViewPager = (AutoScrollViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// Page index and indicator index match because pages are built in mBannerList
				// order.
				mIndicatorLayout.selectPage(i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
		topDivider = findViewById(R.id.divider_top);
	}

	public void bindData(List<Banner> banList) {
		// Only stores the list; no views are built until onPreload.
		this.mBannerList = banList;
	}

	@Override
	public void onInit() {

	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onShow() {

	}

	@Override
	public void onPanelVisible(int scrollY) {
		super.onPanelVisible(scrollY);
		mViewPager.startAutoScroll();
	}

	@Override
	public void onPanelInvisible(int scrollY) {
		super.onPanelInvisible(scrollY);
		mViewPager.stopAutoScroll();
	}

	@Override
	public void onDestroy() {
		mViewPager.stopAutoScroll();
	}

	@Override
	public void onPreload(int scrollY) {
		// Three banners, for example, give three pages and an indicator size of 3. Both happen
		// after the state is set to success.
		if (mBannerList != null && mBannerList.size() > 0) {
			setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);
			addLoadingState("banner");
			setupBannerView();
			mIndicatorLayout.setPageSize(mBannerList.size());
		} else {
			setDataLoadState(PRELOAD_STATE_LOAD_FAILED, true);
		}
	}

	@Override
	public void onStopPreload(int scrollY) {

	}

	@Override
	protected int getPanelPosition() {
		return 0;
	}

	private void setupBannerView() {
		// 释放原来图片资源
		for (View tmp : viewList) {
			ImageView iconView = (ImageView) tmp.findViewById(R.id.banner_icon);
			if (iconView != null) {
				Util.releaseImageDrawable(iconView);
			}
		}
		viewList.clear();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (final Banner banner : mBannerList) {
			// Inflated without a parent; the pager adapter is given the views to show.
			View tmp = inflater.inflate(R.layout.banner_item_view, null);
			ImageView iconView = (ImageView) tmp.findViewById(R.id.banner_icon);
			String imageUrl = banner.getImageurl();

			BrivoViaApplication.getInstance().getHomeIndexDataHelper().displayImage(iconView, imageUrl);
			viewList.add(tmp);
			tmp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String adkey = banner.getAdkey();
					if (adkey.startsWith("market://")) {
						Util.openMarketUrl(getContext(), adkey, null);
						String value = adkey.substring(adkey.indexOf("=") + 1,
								adkey.length());
						mStatisticsMap.put("secondary",
								"banner." + value);
					} else {
						// Type 1 opens a featured detail keyed by adkey and tagged with the title,
						// type 2 opens adkey in a web view, and any other type parses adkey as an
						// integer app id.
						if (banner.getType() == 1) { // 内部活动
							mStatisticsMap.put(
									"secondary",
									"banner." + banner.getTitle());
							Util.openFeaturedDetail(getContext(), adkey,
									mStatisticsMap);
						} else if (banner.getType() == 2) {
							mStatisticsMap.put(
									"secondary",
									"banner." + adkey);
							Util.openWebViewActivity(getContext(), adkey,
									mStatisticsMap);

						} else { // 详情
							mStatisticsMap.put(
									"secondary",
									"banner." + adkey);
							Util.openAppDetail(getContext(),
									Integer.parseInt(adkey), mStatisticsMap);
						}
					}
					// Logged after navigation, with the secondary value this click just put.
					BrivoViaApplication instance = BrivoViaApplication
							.getInstance();
					// 设置详情页统计
					instance.addStat("btn_collection",
							mStatisticsMap);

				}
			});
		}

		// A fresh adapter is set on every preload, and auto-scroll starts whether or not the panel
		// is currently visible.
		mViewPager.setAdapter(new SimpleViewPagerAdapter(viewList));
		mViewPager.startAutoScroll();
	}

	/**
	 * Needs setupViews to have found divider_top in the inflated layout.
	 */
	public void showTopDivider(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		topDivider.setVisibility(visibility);
	}
}
