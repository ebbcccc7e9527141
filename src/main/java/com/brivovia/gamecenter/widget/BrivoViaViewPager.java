package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.brivovia.gamecenter.adapter.AutoScrollViewPager;

/**
 * ViewPager for pagers inside vertical scrollers: it keeps AutoScrollViewPager's touch handling
 * (horizontal drags stay with the pager, touch errors of ViewPager are swallowed) but never
 * turns pages by itself.
 */
public class BrivoViaViewPager extends AutoScrollViewPager {

	public BrivoViaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * AutoScrollViewPager calls this after every touch; here it starts nothing.
	 */
	@Override
	public void startAutoScroll() {
	}
}
