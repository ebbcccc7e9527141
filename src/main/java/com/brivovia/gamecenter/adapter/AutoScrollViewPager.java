/*
 * Advances the pager by one page every 3500 ms, wrapping from the last page to the first. It does
 * this with a handler loop in which each delivered message scrolls once and queues the next.
 * Touching the pager removes the pending message, and lifting or cancelling the gesture queues it
 * again. Detaching the view stops the loop.
 */
package com.brivovia.gamecenter.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class AutoScrollViewPager extends ViewPager {

	/**
	 * Handles the scroll message and queues the next one while auto-scroll is on, so the loop
	 * keeps running with one pending message at a time.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == scrollWhat) {
				scrollOnce();
				if (isAutoScroll) {
					sendScrollMessage();
				}
			}
		}
	}

	public AutoScrollViewPager(Context context) {
		super(context);
		init();
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private MyHandler mHandler;
	private boolean isAutoScroll = true;
	/**
	 * Delay in milliseconds between two automatic page changes.
	 */
	private final int time = 3500;
	private int scrollWhat = 2;
	private int mTouchSlop;
	private int startX, startY;

	private void init() {
		mHandler = new MyHandler();
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Moves to the next page and wraps around. With 5 pages at item 4, the page becomes 5, which
	 * is greater than 4, so it resets to 0.
	 */
	private void scrollOnce() {
		int maxPage = getAdapter().getCount();
		int page = getCurrentItem();
		page++;
		if (page > maxPage - 1) {
			page = 0;
		}
		setCurrentItem(page);
	}

	public void stopAutoScroll() {
		mHandler.removeMessages(scrollWhat);
		isAutoScroll = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claims the gesture before its direction is known and drops the pending scroll so the
			// page does not change under the finger.
			getParent().requestDisallowInterceptTouchEvent(true);
			mHandler.removeMessages(scrollWhat);
			startX = (int) ev.getX();
			startY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int endX = (int) ev.getX();
			int endY = (int) ev.getY();
			// A horizontal drag past the touch slop that exceeds the vertical distance stays with
			// the pager. A vertical drag past the slop hands the gesture back to the parent.
			if (Math.abs(endX - startX) > mTouchSlop
					&& Math.abs(endX - startX) > Math.abs(endY - startY)) {
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				if (Math.abs(endY - startY) > mTouchSlop) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			// Restarts the timer on release, even after an earlier stopAutoScroll call.
			startAutoScroll();
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void startAutoScroll() {
		isAutoScroll = true;
		sendScrollMessage();
	}

	private void sendScrollMessage() {
		PagerAdapter adapter = getAdapter();
		// Schedules only when there is more than one page. Removing first keeps at most one
		// message queued.
		if (adapter != null && adapter.getCount() > 1) {
			mHandler.removeMessages(scrollWhat);
			mHandler.sendEmptyMessageDelayed(scrollWhat, time);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = false;
		try {
			ret = super.onTouchEvent(ev);
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the queued message so the handler stops driving a view that is no longer
		// attached.
		stopAutoScroll();
	}

}
