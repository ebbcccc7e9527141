/*
 * Shows up to three apps in fixed slots, each with a title, a rounded icon, a rating bar and a
 * download button. bindData stores the data and tags stats with secondary=daily3. onPreload marks
 * success and fills the slots in a task posted to the UI thread, or marks failure when there is no
 * data. onUpdate reloads only the icons. Clicking an icon opens the app detail screen and logs
 * btn_click.
 */
package com.brivovia.gamecenter.widget.pannel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.parcel.index.Daily3AppInfo;
import com.brivovia.gamecenter.model.parcel.index.Daily3Data;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gamecenter.widget.DownloadButton2;
import com.brivovia.gamecenter.widget.RoundedImageView;
import com.brivovia.gamecenter.widget.SmallRatingBar;
import com.brivovia.gamecenter.widget.common.ViewPanel;
import com.brivovia.gpndbooster.R;

/**
 * Description: 首页bang单三个游戏 panel
 */
public class Daily3Panel extends ViewPanel {
	private Daily3Data mDaily3Data;
	private View topDivider;

	public Daily3Panel(Context context) {
		this(context, null);
	}

	public Daily3Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	private void setupViews() {
		mInflater.inflate(R.layout.panel_daily3_view, this);
		topDivider = findViewById(R.id.divider_top);
	}

	public void bindData(Daily3Data data) {
		this.mDaily3Data = data;
		// Set once per bind; later clicks and button setup add "value" to the same map.
		this.mStatisticsMap.put("secondary", "daily3");
	}

	@Override
	public void onInit() {

	}

	@Override
	public void onUpdate() {
		// Only icons are reloaded, at 200x200. Titles, ratings and buttons keep what onPreload
		// filled in.
		if (mDaily3Data != null && mDaily3Data.apps != null) {
			int count = mDaily3Data.apps.size();
			// App i maps to the i-th id, so apps.get(0) goes to daily_icon1.
			int[] resid_icon = { R.id.daily_icon1, R.id.daily_icon2, R.id.daily_icon3};
			for (int i = 0; i < count; i++) {
				RoundedImageView icon = (RoundedImageView) findViewById(resid_icon[i]);
				if (icon != null) {
					Daily3AppInfo info = mDaily3Data.apps.get(i);
					String url = info.getmIconUrl();
					BrivoViaApplication.getInstance().getHomeIndexDataHelper().displayImage(icon, url, 200, 200);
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
		if (mDaily3Data != null && mDaily3Data.apps != null) {
			// The stat and success state are recorded before the posted slot fill runs.
			addLoadingState("daily3");
			setDataLoadState(PRELOAD_STATE_LOAD_SUCCESS, true);
			TaskExecutor.runTaskOnUiThread(new Runnable() {
				@Override
				public void run() {
					int[] resId_title = { R.id.daily_title1, R.id.daily_title2,
							R.id.daily_title3 };
					int[] resid_icon = { R.id.daily_icon1, R.id.daily_icon2,
							R.id.daily_icon3 };
					int[] resId_ratingbar = { R.id.daily_ratingbar1,
							R.id.daily_ratingbar2, R.id.daily_ratingbar3 };
					int[] resId_downloadBtn = { R.id.daily_download1,
							R.id.daily_download2, R.id.daily_download3 };

					// The field is read again when the task runs, so data rebound after posting is
					// what gets shown.
					if (mDaily3Data != null && mDaily3Data.apps != null) {
						int count = mDaily3Data.apps.size();
						for (int i = 0; i < count; i++) {
							Daily3AppInfo info = mDaily3Data.apps.get(i);
							// Captured as final so each icon's listener opens its own game.
							final int gameId = info.getGameId();

							// 设置三条名字
							((TextView) findViewById(resId_title[i]))
									.setText(info.getmAppName());

							// 加载图标
							RoundedImageView icon = (RoundedImageView) findViewById(resid_icon[i]);
							String url = info.getmIconUrl();
							BrivoViaApplication.getInstance()
									.getHomeIndexDataHelper()
									.displayImage(icon, url, 200, 200);
							icon.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									// value is reset at click time because the shared map last
									// held the id from whichever slot was filled last.
									mStatisticsMap.put("value", String.valueOf(gameId));
									Intent intent = Util.creatAppDetailIntent(getContext(), gameId, mStatisticsMap);
									// Adds the boolean extra daily3=true to the detail intent.
									intent.putExtra("daily3", true);
									mContext.startActivity(intent);

									BrivoViaApplication app = BrivoViaApplication.getInstance();
									app.addStat("btn_click", mStatisticsMap);
								}
							});

							// 初始化Download按钮
							DownloadButton2 button = (DownloadButton2) findViewById(resId_downloadBtn[i]);
							// The button is given mStatisticsMap just after value is set to this
							// slot's game id.
							mStatisticsMap.put("value", String.valueOf(gameId));
							button.setStatisticsMap(mStatisticsMap);
							button.setApp(info);

							// 评分
							SmallRatingBar ratingBar = (SmallRatingBar) findViewById(resId_ratingbar[i]);
							ratingBar.setRating(info.mRate);
						}
					}
				}

			});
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

	/**
	 * Needs setupViews to have found divider_top in the inflated layout.
	 */
	public void showTopDivider(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		topDivider.setVisibility(visibility);
	}
}
