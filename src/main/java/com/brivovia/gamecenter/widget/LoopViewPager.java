package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager that goes on from its last page to its first. Positions are those of the given adapter
 * (0..n-1). setCurrentItem(n) moves, without animation, to a copy of the last page put before the
 * first one; getCurrentItem() then reports -1, so setCurrentItem(getCurrentItem() + 1) slides
 * forward onto page 0. With fewer than 3 pages there is no copy (a page's view can be shown only
 * once, and the copy would be on screen beside its original): setCurrentItem(n) goes back to page
 * 0 and getCurrentItem() reports -1 until the next setCurrentItem.
 */
public class LoopViewPager extends BrivoViaViewPager {

	private PagerAdapter mAdapter;

	private boolean mWrapped;

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		mAdapter = adapter;
		mWrapped = false;
		super.setAdapter(adapter == null ? null : new LoopAdapter());
		super.setCurrentItem(copies(), false);
	}

	/**
	 * 1 when the copy of the last page stands before the first, else 0.
	 */
	private int copies() {
		return mAdapter != null && mAdapter.getCount() >= 3 ? 1 : 0;
	}

	@Override
	public int getCurrentItem() {
		return mWrapped ? -1 : super.getCurrentItem() - copies();
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		mWrapped = item >= count && copies() == 0;
		if (item >= count) {
			super.setCurrentItem(0, smoothScroll && mWrapped);
		} else {
			super.setCurrentItem(item + copies(), smoothScroll);
		}
	}

	/**
	 * Puts the copy at position 0. The adapter may be asked for the last page's view while that
	 * page is still shown; it is destroyed only once neither position uses it.
	 */
	private class LoopAdapter extends PagerAdapter {

		private final SparseIntArray mUses = new SparseIntArray();

		/** The pager is told when the given adapter's data changes. */
		LoopAdapter() {
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}

		private int toRealPosition(int position) {
			return copies() == 1 && position == 0 ? mAdapter.getCount() - 1 : position - copies();
		}

		@Override
		public int getCount() {
			return mAdapter.getCount() + copies();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int real = toRealPosition(position);
			mUses.put(real, mUses.get(real) + 1);
			return mAdapter.instantiateItem(container, real);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			int real = toRealPosition(position);
			int uses = mUses.get(real) - 1;
			mUses.put(real, uses);
			if (uses <= 0) {
				mAdapter.destroyItem(container, real, object);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return mAdapter.isViewFromObject(view, object);
		}
	}
}
