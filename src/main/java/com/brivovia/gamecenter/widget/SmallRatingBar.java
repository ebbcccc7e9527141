/*
 * Draws a fixed row of five stars for a numeric rating between 0 and 5. The star size comes from
 * the full-star drawable times a scale factor, and stars are separated by a 2dp gap. onMeasure
 * sizes the view to exactly fit the stars, and onDraw chooses a full, half or empty image for each
 * star. setRating stores the value and redraws.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.brivovia.gpndbooster.R;

/**
 * 应用搜索结果和应用列表里的评分条
 */
public class SmallRatingBar extends View {
	
	private static final int MAX_RATE = 5;
	
	private static final int STAR_MARGIN = 2;

	private double mRate;
	
	private int mStarWidth;
	
	private int mStarHeight;
	
	private Drawable mFullStar;
	
	private Drawable mEmptyStar;
	
	private Drawable mHalfStar;
	
	private int mMargin;
	
	private float scale = 1f;

	public SmallRatingBar(Context context) {
		this(context,null);
	}

	public SmallRatingBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmallRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Recomputes the star size from the full star's intrinsic size. The new size is used the next
	 * time the view is measured and drawn.
	 */
	public void setScale(float scale){
		this.scale = scale;
		mStarWidth = (int) (mFullStar.getIntrinsicWidth()*scale);
		mStarHeight = (int) (mFullStar.getIntrinsicHeight()*scale);
	}
	
	private void init() {
		mFullStar = getResources().getDrawable(R.drawable.main_page_full_star);
		mEmptyStar = getResources().getDrawable(R.drawable.main_page_empty_star);
		mHalfStar = getResources().getDrawable(R.drawable.main_page_half_star);
		
		mStarWidth = (int) (mFullStar.getIntrinsicWidth()*scale);
		mStarHeight = (int) (mFullStar.getIntrinsicHeight()*scale);
		
		// This local density value, which shadows the scale field, converts the 2dp gap into
		// pixels. At density 2 the gap is 4px.
		final float scale = getResources().getDisplayMetrics().density;
		mMargin = (int) (STAR_MARGIN * scale);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Five stars and four gaps, with no gap after the last star. For example, 20px stars with
		// a 4px gap give (20 + 4) * 5 - 4 = 116px.
		int width = (mStarWidth + mMargin) * MAX_RATE - mMargin;
		int height = mStarHeight;
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 1; i <= MAX_RATE; i++) {
			int startX = (i-1)*(mStarWidth+mMargin);
			int startY = 0;
			int endX = startX + mStarWidth;
			int endY = mStarHeight;
			
			// Stars numbered below the rating are full, and stars a whole number or more above it
			// are empty. Only the star containing the fractional part reaches the else branch,
			// where result lies in (0, 1].
			if (i < mRate) {
				mFullStar.setBounds(startX, startY, endX, endY);
				mFullStar.draw(canvas);
			} else if ((i-mRate) >= 1) {
				mEmptyStar.setBounds(startX, startY, endX, endY);
				mEmptyStar.draw(canvas);
			} else {
				double result = mRate - (i-1);
				// Fractions up to 0.5 draw empty, below 0.9 draw half, and 0.9 or more draw full.
				// For example, rate 3.7 gives stars 1 to 3 full, star 4 half (result 0.7) and star
				// 5 empty. Rate 4.0 draws star 4 full (result 1.0).
				if (result>=0 && result <= 0.5) {
					mEmptyStar.setBounds(startX, startY, endX, endY);
					mEmptyStar.draw(canvas);
				} else if (result > 0.5 && result < 0.9) {
					mHalfStar.setBounds(startX, startY, endX, endY);
					mHalfStar.draw(canvas);
				} else {
					mFullStar.setBounds(startX, startY, endX, endY);
					mFullStar.draw(canvas);
				}
			}
			
			
		}
	}
	
	public void setRating(double rate) {
		this.mRate = rate;
		invalidate();
	}
	
	public double getRating() {
		return mRate;
	}
	
}
