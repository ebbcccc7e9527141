package com.brivovia.gamecenter.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per view of the given list. The list is copied, so a caller may refill its own list
 * for a new adapter while the old one still removes its pages.
 */
public class SimpleViewPagerAdapter extends PagerAdapter {

	private List<View> mListViews;

	public SimpleViewPagerAdapter(List<? extends View> listViews) {
		mListViews = new ArrayList<View>(listViews);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is only detached. The list keeps it so it can be attached again later.
		container.removeView(mListViews.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		// A view can have only one parent, and adding an attached view again would throw. A view
		// that is already attached is reused as is.
		if (view.getParent() == null) {
			container.addView(view, 0);
		}
		return view;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
}
