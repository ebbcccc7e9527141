package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the header of the expanded group at the top while its children
 * scroll under it; the next group's header pushes it out. A tap on the pinned header acts as a
 * tap on the group itself (the group click listener, then collapse) and brings the group to the
 * top.
 */
public class FloatingGroupExpandableListView extends ExpandableListView {

	private View mFloatingView;
	/** -1 while no header is pinned. */
	private int mFloatingGroup = -1;
	private int mFloatingBottom;
	private boolean mTouchOnFloating;

	public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		mFloatingGroup = -1;
		ExpandableListAdapter adapter = getExpandableListAdapter();
		int first = getFirstVisiblePosition();
		long packed = getExpandableListPosition(first);
		int group = getPackedPositionGroup(packed);
		if (adapter == null || getChildCount() == 0
				|| getPackedPositionType(packed) == PACKED_POSITION_TYPE_NULL
				|| !isGroupExpanded(group)) {
			return;
		}
		mFloatingView = adapter.getGroupView(group, true, mFloatingView, this);
		if (mFloatingView.getLayoutParams() == null) {
			// as the list gives its rows; a TextView cannot be set again without params
			mFloatingView.setLayoutParams(generateDefaultLayoutParams());
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		mFloatingView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mFloatingView.getMeasuredHeight();
		mFloatingView.layout(0, 0, width, height);

		int top = getPaddingTop();
		if (group + 1 < adapter.getGroupCount()) {
			int next = getFlatListPosition(getPackedPositionForGroup(group + 1)) - first;
			if (next >= 0 && next < getChildCount()) {
				top = Math.min(top, getChildAt(next).getTop() - height);
			}
		}
		int saveCount = canvas.save();
		canvas.translate(getPaddingLeft(), top);
		mFloatingView.draw(canvas);
		canvas.restoreToCount(saveCount);
		mFloatingGroup = group;
		mFloatingBottom = top + height;
	}

	/**
	 * A gesture that starts on the pinned header belongs to it and does not reach the rows below.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchOnFloating = mFloatingGroup >= 0 && ev.getY() < mFloatingBottom;
		}
		if (!mTouchOnFloating) {
			return super.dispatchTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() < mFloatingBottom) {
			int group = mFloatingGroup;
			performItemClick(mFloatingView, getFlatListPosition(getPackedPositionForGroup(group)),
					getExpandableListAdapter().getGroupId(group));
			setSelectedGroup(group);
		}
		return true;
	}
}
