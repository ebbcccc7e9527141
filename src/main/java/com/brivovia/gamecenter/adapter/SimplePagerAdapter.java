package com.brivovia.gamecenter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per fragment of the given list, kept in a copy of its own.
 */
public class SimplePagerAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> mFragments = new ArrayList<Fragment>();

	public SimplePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments.addAll(fragments);
	}

	/**
	 * Swaps in new pages: every page is rebuilt from the new list.
	 */
	public void setFragments(List<Fragment> fragments) {
		mFragments.clear();
		mFragments.addAll(fragments);
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
