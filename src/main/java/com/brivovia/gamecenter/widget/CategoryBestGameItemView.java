/*
 * Fixed-width game tile in a category row. init sizes the icon, rating bar, name, info line and
 * download button from the screen width. setData fills them from a PortalDataGameTypeItem, picks
 * the info line from a style string and may show a "new" badge. loadImage fetches the icon at most
 * once after each setData. A tap on the download button goes to DownloadButton2; a tap on any
 * other registered child opens the detail page and records a statistic, using the map that setData
 * builds.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.parcel.index.PortalData;
import com.brivovia.gamecenter.model.parcel.index.PortalDataGameTypeItem;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.math.BigDecimal;
import java.util.HashMap;

public class CategoryBestGameItemView extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * setData compares style keys case-insensitively. Any string other than size, star or price,
	 * including 9pk, falls through to the download-count display.
	 */
	private static String TYPE_SIZE_STYLE = "size";
	private static String TYPE_PRICE_STYLE = "price";
	private static String TYPE_9PK_STYLE = "9pk";
	private static String TYPE_STAR_STYLE = "star";

	private String style;

	private RoundedImageView image;
	private TextView appName;
	private SmallRatingBar ratebar;
	private DeleLineTextView appSizeTxt;
	private RelativeLayout layout;
	private PortalDataGameTypeItem data;
	private DownloadButton2 downLoadBtn;

	private boolean isLoadImage;
	private Context mContext;

	private int itemLayoutWidth;
	/**
	 * One map instance is shared with the download button. Each setData overwrites its three keys
	 * for the current item.
	 */
	private HashMap<String, String> mStatisticsMap = new HashMap<String, String>();

	//应用图标旁边的"N"
	private ImageView iconNewMask;

	public CategoryBestGameItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		int width = context.getResources().getDisplayMetrics().widthPixels;
		itemLayoutWidth = (int) (width / 3.5f);

		float spaceScareTimes = getResources().getDisplayMetrics().density;

		// Example: a 1080 px screen at density 3 gives (int)(1080 / 3.5) = 308, minus 66 px of
		// margin, so the tile is 242 px. The icon is then (int)(242 * 0.85) = 205 px square.
		itemLayoutWidth = (int) (itemLayoutWidth - (11 * 2) * spaceScareTimes);

		LayoutInflater.from(context).inflate(
				R.layout.category_best_game_app_item, this);

		layout = (RelativeLayout) findViewById(R.id.app_list_item_layout);

		image = (RoundedImageView) findViewById(R.id.app_list_item_icon);
		image.setOnClickListener(this);
		ratebar = (SmallRatingBar) findViewById(R.id.app_list_item_ratingbar);
		ratebar.setOnClickListener(this);
		ratebar.setVisibility(View.GONE);

		appName = (TextView) findViewById(R.id.app_list_item_tv);
		appName.setOnClickListener(this);

		appSizeTxt = (DeleLineTextView) findViewById(R.id.app_size);
		appSizeTxt.setOnClickListener(this);

		downLoadBtn = (DownloadButton2) findViewById(R.id.app_list_item_btn_download);

		int appIconWidth = (int) (itemLayoutWidth * 0.85);
		/***
		 * 重新设置布局
		 */
		LayoutParams appIconParams = new RelativeLayout.LayoutParams(appIconWidth,
				appIconWidth);
		appIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		image.setLayoutParams(appIconParams);

		// measure(0, 0) passes UNSPECIFIED specs, so the bar reports its natural width. It is then
		// scaled to span the tile width minus 3 px.
		ratebar.measure(0, 0);
		int rateBarWidth = ratebar.getMeasuredWidth();
		float scareTimes = Float.valueOf(""+(itemLayoutWidth - 3) * 1.0f / rateBarWidth);
		
		ratebar.setScale(scareTimes);
		ratebar.measure(0, 0);
		ratebar.getMeasuredWidth();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemLayoutWidth - 5,
				LayoutParams.WRAP_CONTENT);

		appName.setLayoutParams(params);
		params.gravity = Gravity.CENTER;
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		appSizeTxt.setVisibility(View.VISIBLE);
		appSizeTxt.setGravity(Gravity.CENTER);
		params2.gravity = Gravity.CENTER;
		appSizeTxt.setLayoutParams(params2);

		LinearLayout.LayoutParams params3;
		downLoadBtn.measure(0, 0);
		// The inflated layout's existing params are reused, and only their width is changed. They
		// must be LinearLayout params, or the cast fails.
		params3 = (LinearLayout.LayoutParams) downLoadBtn.getLayoutParams();
		params3.width = itemLayoutWidth;
		downLoadBtn.setLayoutParams(params3);

		downLoadBtn.setOnClickListener(this);
	}

	public void setData(PortalDataGameTypeItem data, String type,
			String panelName) {
		// Reset so that loadImage fetches the icon for this item even when the view is reused.
		isLoadImage = false;
		mStatisticsMap.put("primary", "home");
		mStatisticsMap.put("value", String.valueOf(data.getGameId()));
		mStatisticsMap.put("secondary", "games." + panelName);
		this.data = data;
		ratebar.setRating(data.mRate);

		appName.setText(data.mAppName);

		style = type;
		if (style.equalsIgnoreCase(TYPE_SIZE_STYLE)) {
			if (data.mPackageSize != 0) {
				// Converts bytes to megabytes, rounded half-up to two places. Example: 5,000,000
				// bytes is 4.768..., shown as 4.77.
				float tempSize = (data.mPackageSize * 1.0f / 1024 / 1024);
				float size = new BigDecimal(tempSize).setScale(2,
						BigDecimal.ROUND_HALF_UP).floatValue();
				if (Util.isNpkApp(data)) {
					appSizeTxt.setText(size + " "
							+ mContext.getString(R.string.mega));
					appSizeTxt
							.setCompoundDrawablesWithIntrinsicBounds(0, 0,
									R.drawable.app_has_9pk, 0);
				} else {
					appSizeTxt.setText(size + " "
							+ mContext.getString(R.string.mega));
				}
			} else {
				appSizeTxt
						.setText(">1" + mContext.getString(R.string.mega)); /*
																			 * If
																			 * the
																			 * appSize
																			 * is
																			 * 0
																			 * ,just
																			 * show
																			 * >1M
																			 * .
																			 */
			}
		} else if (style.equalsIgnoreCase(TYPE_STAR_STYLE)) {
			appSizeTxt.setVisibility(View.GONE);
			ratebar.setVisibility(View.VISIBLE);
		} else if (style.equalsIgnoreCase(TYPE_PRICE_STYLE)) {
			if (data.officialPrice == 0.0) {
				data.officialPrice = 0.00;
			}
			appSizeTxt.setText(data.officialPriceUnit + " " + data.officialPrice	+ " ");
			appSizeTxt.showLine(true);
		} else {

			String downloadCountStr = Util.getDownloadCountStr(data.getDownloadCount());
			appSizeTxt.setText(downloadCountStr);
			 appSizeTxt.setCompoundDrawablesWithIntrinsicBounds(
			 R.drawable.main_page_download_gray_icon, 0, 0, 0);
		}

		if (downLoadBtn != null) {
			downLoadBtn.setApp(data);
			downLoadBtn.setStatisticsMap(mStatisticsMap);
		}

		showNewIcon();

		// The inner layout is measured unconstrained after all text and visibility changes, then
		// pinned to the tile width at its natural height.
		layout.measure(0, 0);
		LayoutParams params1 = new RelativeLayout.LayoutParams(
				itemLayoutWidth, layout.getMeasuredHeight());
		layout.setLayoutParams(params1);

	}

	//判断是不是更新的应用
	private boolean showNewIcon(){
		
		long uploadTime = data.uploadTime;
		int span = PortalData.span;
		boolean isNew = false;
		// Example: a span of 24 marks uploads from the last 86,400,000 ms as new. The 3600L makes
		// the product a long, so it cannot overflow an int. A zero upload time or span never shows
		// the badge.
		if(uploadTime > 0  &&  span > 0){
			//上传时间未超过 span 小时
			if((System.currentTimeMillis() - uploadTime) <= (span*3600L*1000)){
				isNew = true;
			}else{
				isNew = false;
			}
		}else{
			isNew = false;
		}
		
		if(isNew){

			// A ViewStub can be inflated only once, because it replaces itself. The mask reference
			// is therefore cached and reused on later calls.
			if(iconNewMask == null){
	        	ViewStub iconNew = (ViewStub)findViewById(R.id.app_icon_stub);
	        	
	        	LinearLayout newIconLayout = (LinearLayout)iconNew.inflate();
	        	iconNewMask = (ImageView)newIconLayout.findViewById(R.id.app_icon_mask);
			}

	    	iconNewMask.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_new));	
	
	    }
	    return isNew;
	}
	
	
	
	public void loadImage() {

		String url = data.mIconUrl;

		// Repeated calls fetch nothing until setData resets the flag. data must already be set.
		if (!isLoadImage) {
			BrivoViaApplication.getInstance().getHomeIndexDataHelper()
					.displayImage(image, url, 200, 200);
			isLoadImage = true;
		}

	}

	@Override
	public void onClick(View v) {
		// This tile replaced the button's click listener, so the tap is passed back to the
		// button's own onClick.
		if (v.getId() == R.id.app_list_item_btn_download) {
			downLoadBtn.onClick(v);
		} else {
			Util.openAppDetail(getContext(), data.getGameId(), mStatisticsMap);
			//应用和游戏详情页
			BrivoViaApplication.getInstance().addStat("btn_click", mStatisticsMap);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The map is kept so that a reattached tile still has its statistics.
	}

	public ImageView getImage() {
		return image;
	}
}
