/*
 * Draws a row of equal-size dots for a paged view and moves one highlighted dot among them.
 * setPageSize rebuilds the whole row with the first dot highlighted. selectPage moves the
 * highlight from the remembered index to a new one. lastPosition is the only state the two calls
 * share.
 */
package com.brivovia.gamecenter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivovia.gpndbooster.R;

/**
 * ViewPager滚动时用于表示当前位置小方块
 */
@SuppressLint("NewApi")
public class ViewPagerIndicatorLayout extends LinearLayout {
	
	private int lastPosition;
	public ViewPagerIndicatorLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	public ViewPagerIndicatorLayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
	}

	
	public ViewPagerIndicatorLayout(Context context) {
		super(context);
		setupViews();
	}

	private void setupViews() {
		setOrientation(LinearLayout.HORIZONTAL);
		// A single dot is built at construction, so the row has content before any setPageSize
		// call.
		setPageSize(1);
	}
	
	public void setPageSize(int size) {
		this.removeAllViews();
		// The rebuilt row highlights index 0, so the remembered position has to match it.
		lastPosition = 0;
		int pointSize = getResources().getDimensionPixelSize(R.dimen.banner_point);
		for (int i = 0; i < size; i++) {
			ImageView imageView = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					pointSize, pointSize);
			if (i == 0) {
				imageView
						.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_red));
			} else {
				imageView
						.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_gray));
			}
			// Each dot except the last gets a right gap one dot wide. With size 3 and pointSize 10
			// the row is 3*10 + 2*10 = 50 px wide.
			if (i < size - 1) {
				params.setMargins(0, 0, pointSize, 0);
			}
			imageView.setLayoutParams(params);
			this.addView(imageView);
		}
	}
	
	public void selectPage(int position) {
		// getChildAt gives null for an index outside the row. The resulting exception is printed,
		// and lastPosition still takes the new value.
		try {
			getChildAt(lastPosition).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.point_gray));
			getChildAt(position).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.point_red));
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastPosition = position;
	}
}
