/*
 * Home-page category grid of up to six tiles under a header. onPreload sets the header title and
 * description, wires the header's more action to MainActivity.switchCategory, then fills each
 * tile's icon, name and click handler. It marks failure when the category list is empty. onUpdate
 * only reloads tile icons. A tile click records a category score, opens a category or featured
 * detail by item type, and logs btn_collection.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.imageload.RecyclingImageView;
import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.parcel.index.PortalDataCategoryTypeItem;
import com.brivovia.gamecenter.model.parcel.index.PortalDataItem;
import com.brivovia.gamecenter.util.RecommSysHelper;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.PanelHeaderView;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

import java.util.List;

/**
 * Description: 街机首页游戏分类 panel
 */
public class GameCategoryPanel extends ViewPanel {
	/**
	 * Its datas list holds the tile items. bindData replaces it by reference, and it may be null.
	 */
	private PortalDataItem mPortalDataItem;

	public GameCategoryPanel(Context context) {
		this(context, null);
	}

	public GameCategoryPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mInflater.inflate(R.layout.panel_game_category_view, this);

	}

	public void bindData(PortalDataItem portalDataItem) {
		this.mPortalDataItem = portalDataItem;
	}

	@Override
	public void onInit() {

	}

	@Override
	public void onUpdate() {
		if (mPortalDataItem != null) {
			List<Object> datas = mPortalDataItem.datas;
			if (datas != null && datas.size() > 0) {
				int[] resId_icon = { R.id.category_icon1, R.id.category_icon2,
						R.id.category_icon3, R.id.category_icon4,
						R.id.category_icon5, R.id.category_icon6 };
				// The count is capped at six tiles: 8 items give 6, and 4 items leave tiles 5 and
				// 6 untouched.
				int count = datas.size() > resId_icon.length ? resId_icon.length
                        : datas.size();
				for (int i = 0; i < count; i++) {
					// The cast expects every element of datas to be a PortalDataCategoryTypeItem.
					PortalDataCategoryTypeItem item = (PortalDataCategoryTypeItem) datas
							.get(i);
					RecyclingImageView icon = (RecyclingImageView) findViewById(resId_icon[i]);
					VolleyImageLoaderUitl.getInstance(getContext()).load(icon,
							item.iconUrl);
				}
			}
		}
	}

	@Override
	public void onShow() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPreload(int scrollY) {
		// With no bound item, nothing is done at all: no stat, and the load state stays unchanged.
		if (mPortalDataItem != null) {
			addLoadingState("category");
			PanelHeaderView headerView = (PanelHeaderView) findViewById(R.id.head_layout);
			if (headerView != null) {
				// An empty title keeps the header's existing title, but the description is always
				// set, even when empty.
				if (!TextUtils.isEmpty(mPortalDataItem.title)) {
					headerView.setTitle(mPortalDataItem.title);
				}
				headerView.setDescription(mPortalDataItem.brief);
				headerView.setOnMoreClickListener(new PanelHeaderView.OnMoreClickListener() {
					@Override
					public void onMoreClick(View v) {
						// The more action works only when the panel's context is a MainActivity.
						MainActivity activity = (MainActivity) getContext();
						if (activity != null) {
							activity.switchCategory();
						}
					}
				});
			}
			final List<Object> datas = mPortalDataItem.datas;
			if (datas != null && datas.size() > 0) {
				setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);
				int[] resId_icon = { R.id.category_icon1, R.id.category_icon2,
						R.id.category_icon3, R.id.category_icon4,
						R.id.category_icon5, R.id.category_icon6 };
				int[] resId_name = { R.id.category_name1, R.id.category_name2,
						R.id.category_name3, R.id.category_name4,
						R.id.category_name5, R.id.category_name6 };
				int[] resId_layout = { R.id.category_item1, R.id.category_item2,
						R.id.category_item3, R.id.category_item4,
						R.id.category_item5, R.id.category_item6 };
				// The same six-tile cap as onUpdate, so icons, names and layouts stay aligned by
				// index.
				int count = datas.size() > resId_icon.length ? resId_icon.length
                        : datas.size();
				for (int i = 0; i < count; i++) {
					final PortalDataCategoryTypeItem item = (PortalDataCategoryTypeItem) datas
							.get(i);
					RecyclingImageView icon = (RecyclingImageView) findViewById(resId_icon[i]);
					VolleyImageLoaderUitl.getInstance(getContext()).load(icon,
							item.iconUrl);
					TextView name = (TextView) findViewById(resId_name[i]);
					name.setText(item.title);
					View view = findViewById(resId_layout[i]);
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The map is shared with other panels' clicks through the base class,
							// so secondary is overwritten on each click.
							mStatisticsMap
									.put("secondary",
											"category." + item.title);
							RecommSysHelper.putCategoryScore(item.title,
									"score_home_category_click");
							// Type "category" opens a category detail, and any other type opens a
							// featured detail; both use catekey.
							if (item.type.equals("category")) {
								Util.openCategoryDetail(getContext(),
										item.catekey, mStatisticsMap);
							} else {
								Util.openFeaturedDetail(getContext(),
										item.catekey, mStatisticsMap);
							}
							// Logged after navigation, with the secondary just put for this tile.
							BrivoViaApplication.getInstance().addStat(
									"btn_collection", mStatisticsMap);
						}
					});
				}
			} else {
				setDataLoadState(PRELOAD_STATE_LOAD_FAILED, true);

			}
		}

	}

	@Override
	public void onStopPreload(int scrollY) {

	}

	@Override
	protected int getPanelPosition() {
		return 0;
	}
}
