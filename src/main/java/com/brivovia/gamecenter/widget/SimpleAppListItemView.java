/*
 * Renders one app as a list row: icon, name, rating, size and download count, with a download
 * button bound to the same App. bindData fills every field from the App. The name is highlighted
 * for search results (type 3) using a keyword from the map passed to setMap. A "hot" or "new"
 * badge is chosen for type 1 apps using the map keys "labeltype" and "span". The badge ImageView
 * sits in a ViewStub and is inflated the first time a type 1 app is bound.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;
import java.util.Map;

public class SimpleAppListItemView extends RelativeLayout {

	private RoundedImageView mAppIcon;

	/**
	 * Null until initMaskView inflates the stub for the first type 1 app.
	 */
	private ImageView mAppIconMask;

	private ImageView mHas9pk;

	private TextView mAppName;

	private SmallRatingBar mAppRating;

	private TextView mAppSize;
	
	private DownloadButton2 mButton;

	private TextView mDownloadCount;
	
	private RelativeLayout item_view_foot;
	
	private View rateSizeLine;

	/**
	 * Display options read by bindData: "keyword" for type 3 items, and "labeltype" and "span" for
	 * type 1 items. It starts as an empty map, so a type 3 name shows without highlighting until
	 * setMap supplies a keyword.
	 */
	private Map<String, Object> mMap = new HashMap<String, Object>();

	public SimpleAppListItemView(Context ctx) {
		this(ctx, null);
	}

	public SimpleAppListItemView(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, 0);
	}

	public SimpleAppListItemView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init();
	}
	
	/**
	 * Passes each image view to Util.releaseImageDrawable to free its drawable.
	 */
	public void cleanBitmap(){
		Util.releaseImageDrawable(mAppIconMask);
		Util.releaseImageDrawable(mHas9pk);
		Util.releaseImageDrawable(mAppIcon);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.app_list_item_view, this, true);

		mAppIcon = (RoundedImageView) findViewById(R.id.app_icon);
		mAppName = (TextView) findViewById(R.id.app_name);
		mAppRating = (SmallRatingBar) findViewById(R.id.app_rating);
		mAppSize = (TextView) findViewById(R.id.app_size);
		rateSizeLine=findViewById(R.id.rate_size_line);
		mDownloadCount = (TextView) findViewById(R.id.app_download_count);
		mButton = (DownloadButton2) findViewById(R.id.fuction_button);
		mHas9pk = (ImageView) findViewById(R.id.app_has_9pk);
		item_view_foot = (RelativeLayout) findViewById(R.id.item_view_foot);
	}

	public void setMap(Map<String, Object> map) {
		mMap = map;
	}

	public void setApp(App app) {
		bindData(app);
	}

	private void bindData(App app) {
		mButton.setApp(app);

		// When the icon URL is empty, no load is started and the icon view keeps whatever it
		// showed before.
		if (!TextUtils.isEmpty(app.getIconUrl())) {
			VolleyImageLoaderUitl.getInstance(getContext()).loadForBitmapForListView(
					mAppIcon, app.getIconUrl(), R.drawable.app_icon_default);
		}

		if (Util.isNpkApp(app)) {
			mHas9pk.setVisibility(View.VISIBLE);
		} else {
			mHas9pk.setVisibility(View.GONE);
		}

		String appName = app.getAppName();
		// The lowercase copy makes the keyword match case-insensitive. The span is still applied
		// to the original-case name.
		String tempName = appName.toLowerCase();

		// search result items highlight the keyword in the app name
		if (app.getType() == 3) {
			String keyword = (String) mMap.get("keyword");
			if (!TextUtils.isEmpty(keyword)
					&& tempName.contains(keyword.toLowerCase())) {
				SpannableString ss = new SpannableString(appName);
				// Only the first match is coloured. For example, the name "Super Mario" with
				// keyword "mario" gives start 6 and a span from 6 to 11.
				int start = tempName.indexOf(keyword.toLowerCase());
				ss.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.dark_red)), start, keyword.length()
								+ start,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mAppName.setText(ss);
			} else {
				mAppName.setText(appName);
			}
		} else {
			mAppName.setText(appName);
		}
		mDownloadCount.setText(Util.getDownloadCountStr((app
				.getDownloadCount())));
		mAppRating.setRating(app.getRate());
		// A package size of zero hides both the size text and the separator line next to the
		// rating.
		if(app.getPackageSize()==0){
			mAppSize.setVisibility(View.GONE);
			rateSizeLine.setVisibility(View.GONE);
		}else{
			mAppSize.setText((Util.getFileSizeStr(app.getPackageSize())));
			mAppSize.setVisibility(View.VISIBLE);
			rateSizeLine.setVisibility(View.VISIBLE);
		}

		if (app.getType() == 1 && mMap != null) {
			// The badge stub must be inflated before any branch below writes to mAppIconMask.
			initMaskView();
			int priority = (Integer) mMap.get("labeltype");
			Map<String, Object> appMap = app.getMap();
			// Labeltype 1 prefers the hot badge over the new badge, 2 prefers new over hot, and
			// any other value clears the badge. Each show method sets the drawable itself, so an
			// early return leaves that badge in place, and falling through clears a badge left
			// over from a recycled row.
			if (priority == 1) {

				if (showHotIcon(appMap)) {
					return;
				}

				if (showNewIcon(appMap)) {
					return;
				}

				mAppIconMask.setImageDrawable(null);

			} else if (priority == 2) {
				if (showNewIcon(appMap)) {
					return;
				}
				if (showHotIcon(appMap)) {
					return;
				}
				mAppIconMask.setImageDrawable(null);
			} else {
				mAppIconMask.setImageDrawable(null);
			}
		}
	}

	private boolean showHotIcon(Map<String, Object> appMap) {
		// Reads the app map's "hot" value; only a value of 1 counts as hot.
		int hot = (Integer) appMap.get("hot");
		boolean show = hot == 1;

		if (show) {
			mAppIconMask.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.icon_hot));
		}
		return show;
	}

	/**
	 * The app counts as new when its "uploadTime" (milliseconds) is within "span" hours of now.
	 * Both values must be positive. For example, span 24 allows 24 * 3600 * 1000 = 86,400,000 ms.
	 * The 3600L literal keeps the multiplication in long arithmetic.
	 */
	private boolean showNewIcon(Map<String, Object> appMap) {
		long uploadTime = (Long) appMap.get("uploadTime");
		int span = (Integer) mMap.get("span");

		boolean show = uploadTime > 0
				&& span > 0
				&& System.currentTimeMillis() - uploadTime <= span * 3600L * 1000;

		if (show) {
			mAppIconMask.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.icon_new));
		}
		return show;
	}

	private void initMaskView() {
		// A ViewStub can be inflated only once, so the null check makes later calls reuse the
		// ImageView found the first time.
		if (mAppIconMask == null) {
			ViewStub vStub = (ViewStub) this.findViewById(R.id.app_icon_stub);
			LinearLayout vLayout = (LinearLayout) vStub.inflate();
			mAppIconMask = (ImageView) vLayout.findViewById(R.id.app_icon_mask);
		}
	}
	
	/**
	 * Statistics travel only to the download button, not to this row's own views.
	 */
	public void setStatisticsMap(HashMap<String,String> statisticsMap){
		mButton.setStatisticsMap(statisticsMap);
	}

	public void setFootSpaceVisible(boolean bVisible){
		if(bVisible){
			item_view_foot.setVisibility(View.VISIBLE);
		}else{
			item_view_foot.setVisibility(View.GONE);
		}
	}
}
