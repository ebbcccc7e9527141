/*
 * Adds pull-to-refresh to PanelScrollView. A header is appended to the first child, and its
 * visible height follows drags at the top of the content. Releasing past the full header height
 * starts a refresh, which is reported through PanelScrollViewListener. A Scroller animates the
 * header height back, driven from computeScroll. The code sets header state 0 for normal, 1 for
 * ready and 2 for refreshing, and stopRefresh clears refreshing and collapses the header.
 */
package com.brivovia.gamecenter.widget.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.brivovia.gamecenter.widget.XListViewHeader;
import com.brivovia.gpndbooster.R;

import java.util.ArrayList;
import java.util.List;

public class PanelScrollViewEnhance extends PanelScrollView {

	/**
	 * The header grows slower than the finger moves. A 90 px drag adds 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private PanelScrollViewListener mPanelScrollViewListener;

	private XListViewHeader mHeaderView;

	private RelativeLayout mHeaderViewContent;

	private float mLastY = -1;

	private Scroller mScroller;

	/**
	 * Starts from a dimension resource and is replaced by the header content's measured height
	 * once it is laid out.
	 */
	private int mHeaderViewHeight;

	private final static int SCROLL_DURATION = 400;

	private final static int SCROLLBACK_HEADER = 0;

	private int mScrollBack;

	private View mScrollView;
	private int mFirstVisiblePosition = 0;

	private boolean mEnablePullRefresh = true;

	private boolean mPullRefreshing = false;

	public PanelScrollViewEnhance(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PanelScrollViewEnhance(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PanelScrollViewEnhance(Context context) {
		this(context, null);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new XListViewHeader(context);
		mHeaderViewContent = (RelativeLayout) mHeaderView
				.findViewById(R.id.xlistview_header_content);
		mScroller = new Scroller(context, new DecelerateInterpolator());

		mHeaderViewHeight = getResources().getDimensionPixelSize(
				R.dimen.pull_loading_layout_height);
	}

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			// The header is appended as the last child of the first child. The layout listener
			// removes itself after the first pass.
			mScrollView = getChildAt(0);
			((ViewGroup) mScrollView).addView(mHeaderView);
			mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							if (mHeaderViewContent.getHeight() > 0) {
								mHeaderViewHeight = mHeaderViewContent
										.getHeight();
							}
							getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		try {
			ret = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The outcomes are: no height, nothing happens; refreshing and not past full height, left as
	 * is; refreshing and taller, animated to full height; otherwise animated to 0. For example,
	 * height 150 with full height 100 while refreshing scrolls by -50.
	 */
	private void resetHeaderHeight() {
		int height = mHeaderView.getVisiableHeight();
		if (height == 0)
			return;
		// refreshing and header not fully shown: leave it as it is
		if (mPullRefreshing && height <= mHeaderViewHeight) {
			return;
		}
		int finalHeight = 0; // default: scroll back to dismiss header.
		// is refreshing, just scroll back to shwo all the header.
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, finalHeight - height,
				SCROLL_DURATION);
		// trigger computeScroll
		invalidate();
	}

	/**
	 * Adds the drag delta to the header height. Outside a refresh, the state becomes ready once
	 * the height passes full height, and normal otherwise.
	 */
	private void updateHeaderHeight(float delta) {
		mHeaderView.setVisiableHeight((int) delta
				+ mHeaderView.getVisiableHeight());
		if (mEnablePullRefresh && !mPullRefreshing) { // 未处于刷新状态，更新箭头
			if (mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
				mHeaderView.setState(1); // ready
			} else {
				mHeaderView.setState(0); // normal
			}
		}
	}

	/**
	 * Always asks for a new layout, even when no refresh was running.
	 */
	public void stopRefresh() {
		if (mPullRefreshing == true) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
		super.requestLayout();
	}

	public void setPanelScrollViewListener(PanelScrollViewListener l) {
		mPanelScrollViewListener = l;
	}

	@Override
	public void computeScroll() {
		// Each frame copies the Scroller's current value into the header height. Reaching 0 puts
		// the header back in the normal state.
		if (mScroller.computeScrollOffset()) {
			if (mScrollBack == SCROLLBACK_HEADER) {
				mFirstVisiblePosition = mScroller.getCurrY();
				mHeaderView.setVisiableHeight(mScroller.getCurrY());
				if (mFirstVisiblePosition == 0) {
					mHeaderView.setState(0);
				}
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// -1 means there is no reference point yet, so the first event seeds it in case
		// ACTION_DOWN never arrived here.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header changes only while already shown or during a downward drag: at the top in
			// the normal state, or in any other state. An upward drag shrinks it.
			if (getScrollY() == 0
					&& mHeaderView.getState() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				// first scroll to show header.
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mHeaderView.getState() != 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1; // reset
			// Releasing at the top with the header past full height starts a refresh unless one
			// is already running, then snaps the header to full height.
			if (getScrollY() == 0) {
				if (mEnablePullRefresh && !mPullRefreshing
						&& mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderView.setState(2); // refreshing
					if (mPanelScrollViewListener != null) {
						mPanelScrollViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			} else {
				// Away from the top, the header is only settled or collapsed.
				resetHeaderHeight();
			}
			break;
		default:
			break;
		}
		// Every event still goes to ScrollView, so normal scrolling continues alongside the
		// header.
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新回调
	 */
	public interface PanelScrollViewListener {
		public void onRefresh();
	}

	@Override
	protected void onAttachedToWindow() {
		int panelsCount = getContainerView().getChildCount();
		for (int i = 0; i < panelsCount; i++) {
			View panelChild = getContainerView().getChildAt(i);
			if (panelChild instanceof ViewPanel) {
				ViewPanel panel = (ViewPanel) panelChild;
				if (panel.getDataLoadState() == ViewPanel.PRELOAD_STATE_INITAIL) {
					// This runs before super.onAttachedToWindow, so initial panels get their
					// scroll parent before onInit is called.
					panel.setScrollViewParent(this);
				}
			}
		}
		super.onAttachedToWindow();
	}

	/**
	 * 删除所有Panel
	 */
	public void removeAllPanel() {
		int panelsCount = getContainerView().getChildCount();
		// Panels are collected first and removed afterwards, because removing during the index
		// loop would shift the children and skip some.
		List<View> panelViews = new ArrayList<View>();
		for (int i = 0; i < panelsCount; i++) {
			View panelChild = getContainerView().getChildAt(i);
			if (panelChild instanceof ViewPanel) {
				panelViews.add(panelChild);
			}
		}
		for (View view : panelViews) {
			if (getContainerView() != null && view != null) {
				getContainerView().removeView(view);
			}
		}
	}

}
