/*
 * Custom bar view that inflates the action_bar layout into itself and keeps a reference to its
 * home logo image, so setHomeLogo can swap that image later.
 */
package com.brivovia.gamecenter.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivovia.gpndbooster.R;

public class ActionBar extends RelativeLayout {

	private ImageView mLogoView;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no root and added without params, so the layout's root gets default
		// RelativeLayout params instead of its XML ones.
		RelativeLayout mBarView = (RelativeLayout) mInflater
				.inflate(R.layout.action_bar, null);
		addView(mBarView);
		mLogoView = (ImageView) mBarView.findViewById(R.id.actionbar_home_logo);
	}

	public void setHomeLogo(int resId) {
		mLogoView.setImageResource(resId);
	}
}
