/*
 * Abstract LinearLayout base for home-page panels: subclasses supply the lifecycle hooks (onInit,
 * onUpdate, onShow, onPreload, onStopPreload, onDestroy), and this class keeps their shared state.
 * setDataLoadState records a PRELOAD_STATE_* value and can show or hide the panel on the UI
 * thread. The panel saves its measured size with its instance state. After a restore, onMeasure
 * reports that saved size until the next onLayout clears it. Subclasses also share mStatisticsMap,
 * seeded with primary=home, and log stats through addLoadingState and the application instance.
 */
package com.brivovia.gamecenter.widget.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;

import java.util.HashMap;

/**
 * Description: 面板基类
 */
public abstract class ViewPanel extends LinearLayout implements
		OnPanelListener, View.OnClickListener {
	protected Context mContext;
	protected LayoutInflater mInflater;

	private boolean mPanelVisibility = false;
	private boolean mPosDirty = false;

	/**
	 * A non-null value makes onMeasure skip normal measuring, so it must start null. It is set
	 * only in onRestoreInstanceState and cleared by the next onLayout.
	 */
	private SavedState mSavedState; // 不要在此处做初始化

	// 页面dataload状态
	public static final int PRELOAD_STATE_INITAIL = 0;
	public static final int PRELOAD_STATE_LOADING = 1;
	public static final int PRELOAD_STATE_LOAD_SUCCESS = 2;
	public static final int PRELOAD_STATE_DATA_DIRTY = 3;
	public static final int PRELOAD_STATE_UI_DIRTY = 4;
	public static final int PRELOAD_STATE_LOAD_FAILED = 5;
	/**
	 * Holds one of the PRELOAD_STATE_* constants. setDataLoadState writes it on the calling
	 * thread, not the UI thread.
	 */
	private int mPreloadState = PRELOAD_STATE_INITAIL;

	/**
	 * Subclasses mutate this one map in place (secondary, value) before opening screens and
	 * logging, so keys put by earlier clicks stay in it.
	 */
	protected HashMap<String, String> mStatisticsMap = new HashMap<String, String>();
	/**
	 * Only stored here; nothing in this class invokes the listener.
	 */
	private OnDataChangedListener mDataChangedListener;

	// ScrollView parent
	protected PanelScrollViewEnhance mScrollViewParent;

	public interface OnDataChangedListener {
		void onDataChanged();
	}

	public ViewPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ViewPanel(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(getContext());
		mStatisticsMap.put("primary", "home");
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Clearing here ends the restored-size override: once the first layout after a restore
		// runs, later onMeasure calls measure normally.
		mSavedState = null;
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * The state is stored at once, but the visibility change is posted to the UI thread. With
	 * needSetViewVisibility true, LOAD_FAILED gives GONE and every other state gives VISIBLE; with
	 * false, visibility is left as it is.
	 */
	public void setDataLoadState(final int loadState, final boolean needSetViewVisibility) {
		mPreloadState = loadState;
		TaskExecutor.runTaskOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (needSetViewVisibility) {
					int visibility = loadState == PRELOAD_STATE_LOAD_FAILED ? View.GONE : View.VISIBLE;
					setVisibility(visibility);
				}
			}
		});
	}

	public int getDataLoadState() {
		return mPreloadState;
	}

	public boolean isPosDirty() {
		return mPosDirty;
	}

	public abstract void onInit();

	public abstract void onUpdate();

	public abstract void onShow();

	public abstract void onDestroy();

	@Override
	public void onRegionVisible(int start, int end, int scrollY) {

	}

	@Override
	public void onRegionInvisible(int start, int end, int scrollY) {

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reuses the width and height saved in onSaveInstanceState, ignoring the incoming specs,
		// so a restored panel keeps its old size before layout.
		if (mSavedState != null) {
			setMeasuredDimension(mSavedState.width, mSavedState.height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Plain flag read back by isPanelVisible; nothing in this class sets it.
	 */
	void setPanelVisibility(boolean visible) {
		mPanelVisibility = visible;
	}

	public boolean isPanelVisible() {
		return mPanelVisibility;
	}

	@Override
	public void onPanelVisible(int sy) {

	}

	@Override
	public void onPanelInvisible(int sy) {

	}

	/**
	 * 设置预载状态
	 * 
	 * @param scrollY
	 */
	public abstract void onPreload(int scrollY);

	protected abstract int getPanelPosition();

	public abstract void onStopPreload(int scrollY);

	@Override
	public void setOnDataChangedListener(OnDataChangedListener lis) {
		mDataChangedListener = lis;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		SavedState ss = new SavedState(superState);

		// The measured size, not the layout params, is what onMeasure reuses after a restore.
		ss.width = getMeasuredWidth();
		ss.height = getMeasuredHeight();

		return ss;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Parcel order is superclass state, then width, then height; the Parcel constructor must read
	 * the fields in that same order.
	 */
	static class SavedState extends BaseSavedState {
		public int width;
		public int height;

		/**
		 * Constructor called from {@link ViewPanel#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		public SavedState(Parcel in) {
			super(in);
			width = in.readInt();
			height = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(width);
			out.writeInt(height);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		LogUtils.e("@@@@@@@ onRestoreInstanceState " + getId());
		// The cast expects state produced by this class's onSaveInstanceState.
		SavedState ss = (SavedState) state;
		mSavedState = ss;
		super.onRestoreInstanceState(ss.getSuperState());
	}

	public void setScrollViewParent(PanelScrollViewEnhance v) {
		mScrollViewParent = v;
	}

	/**
	 * Logs a btn_loaded_data stat under home, with str naming the panel that loaded.
	 */
	public void addLoadingState(String str) {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		app.addStat("btn_loaded_data", "home", "", str);
	}

}
