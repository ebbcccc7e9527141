/*
 * Builds one card holding an app icon, the app's name and a DownloadButton2, with sizes derived
 * from the screen width. setApp fills the views and hands the app to the button. Taps on the icon
 * go to the registered callback, and statistics maps pass straight through to the button.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gamecenter.imageload.VolleyImageLoaderUitl;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gpndbooster.R;

import java.util.HashMap;

public class EditorItemView extends RelativeLayout implements View.OnClickListener {
	private RoundedImageView image;
	private TextView mappName;
	private DownloadButton2 mDownloadButton;
	private App mApp;
	private Context mContext;
	private OnClickCallback mCallback;

	public EditorItemView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.editor_choice_item, this);
		image = (RoundedImageView) findViewById(R.id.editor_choice_item_image);
		mappName = (TextView) findViewById(R.id.editor_choice_item_tv);
		mDownloadButton = (DownloadButton2) findViewById(R.id.editor_choice_download);
		
		// A screen 720 px wide or more fits four cards per screen width, a narrower one 3.5; e.g.
		// 1080 px gives 270 px cards and 480 px gives about 137 px.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		float total;
		if (width >= 720) {
			total = width / 4.0f;
		}else {
			total = width / 3.5f;
		}
		RelativeLayout.LayoutParams params = new LayoutParams((int)total, LayoutParams.WRAP_CONTENT);
		findViewById(R.id.editor_choice_item_layout).setLayoutParams(params);
		
		// The icon is a square one sixth of the screen width, 180 px at 1080.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int)(width / 6.0f), (int)(width / 6.0f));
		findViewById(R.id.editor_choice_item_image).setLayoutParams(params2);
		
		// The card listens too, but onClick reacts only to the icon's id, so taps elsewhere on the
		// card do nothing here.
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.editor_choice_item_image) {
			if (mCallback != null) {
				mCallback.onClick(mApp);
			}
		}
	}

	public ImageView getImage() {
		return image;
	}

	public void setApp(App obj) {
		if (obj != null) {
			// The icon gets its listener only once an app is set, so the callback never fires
			// before setApp.
			image.setOnClickListener(this);
			this.mApp = obj;
			mappName.setText(obj.getAppName());
			VolleyImageLoaderUitl.getInstance(mContext).load(image, obj.getIconUrl());
			mDownloadButton.setApp(mApp);
		}
	}
	
	public void setStatisticsMap(HashMap<String, String> statisticsMap) {
		mDownloadButton.setStatisticsMap(statisticsMap);
	}
	
	public void setClickCallback(OnClickCallback callback){
		mCallback = callback;
	}
	
	public interface OnClickCallback{
		public void onClick(App app);
	}
}
