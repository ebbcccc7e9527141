package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

import com.brivovia.gpndbooster.R;

/**
 * ListView with pull-to-refresh and load-more. An XListViewHeader is its first header view:
 * pulling down at the top grows it, and releasing it past its full height calls onRefresh() and
 * keeps it shown until stopRefresh(). When the last row comes into view while a footer is
 * attached (the caller adds one while more pages may follow) and isLoading is false, isLoading
 * is set and onLoadMore() is called; the caller clears isLoading when the page has arrived.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Finger travel is divided by this before the header grows.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private static final int SCROLL_DURATION = 400;

	public boolean isLoading;

	private final XListViewHeader mHeaderView;
	private final int mHeaderHeight;
	private final Scroller mScroller;
	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.pull_loading_layout_height);
		mHeaderView = new XListViewHeader(context);
		addHeaderView(mHeaderView);
		super.setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	/**
	 * Ends a refresh: the header slides away.
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
	}

	/**
	 * The listener is called after the list's own load-more check.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mListener != null && !isLoading && getFooterViewsCount() > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			isLoading = true;
			mListener.onLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				mHeaderView.setVisiableHeight(mHeaderView.getVisiableHeight()
						+ (int) (deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					mHeaderView.setState(mHeaderView.getVisiableHeight() > mHeaderHeight ? 1 : 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing
					&& mHeaderView.getVisiableHeight() > mHeaderHeight) {
				mPullRefreshing = true;
				mHeaderView.setState(2);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			resetHeaderHeight();
			break;
		default:
			break;
		}
		// the list sees every move too, so a pull never ends in a row click
		return super.onTouchEvent(ev);
	}

	/**
	 * Slides the header to its full height while refreshing (if it is pulled further), else away.
	 */
	private void resetHeaderHeight() {
		int height = mHeaderView.getVisiableHeight();
		int finalHeight = mPullRefreshing ? Math.min(height, mHeaderHeight) : 0;
		if (height != finalHeight) {
			mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			mHeaderView.setVisiableHeight(mScroller.getCurrY());
			if (mScroller.getCurrY() == 0 && !mPullRefreshing) {
				mHeaderView.setState(0);
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
