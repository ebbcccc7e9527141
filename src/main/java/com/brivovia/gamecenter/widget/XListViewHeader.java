package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovia.gpndbooster.R;

/**
 * The pull-to-refresh header of XListView and PanelScrollViewEnhance. Its height is the visible
 * height set by the puller (0 hides it); the content (R.layout.xlistview_header) keeps its own
 * height and sits at the bottom, so it slides in as the header grows. States: 0 normal ("pull"),
 * 1 ready ("release", the arrow turned over), 2 refreshing (a spinner instead of the arrow).
 */
public class XListViewHeader extends LinearLayout {

	private static final int ROTATE_DURATION = 180;

	private final View mContainer;
	private final ImageView mArrow;
	private final ProgressBar mProgressBar;
	private final TextView mHint;
	private int mState = 0;

	public XListViewHeader(Context context) {
		super(context);
		mContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mArrow = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
		mHint = (TextView) findViewById(R.id.xlistview_header_hint_textview);
	}

	public void setState(int state) {
		if (state == mState) {
			return;
		}
		mArrow.clearAnimation();
		if (state == 2) {
			mArrow.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHint.setText(R.string.pull_to_refresh_refreshing_label);
		} else {
			mArrow.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHint.setText(state == 1 ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			// turn the arrow over between normal and ready
			if (state == 1 || mState == 1) {
				float from = state == 1 ? 0 : 180;
				Animation turn = new RotateAnimation(from, 180 - from, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				turn.setDuration(ROTATE_DURATION);
				turn.setFillAfter(true);
				mArrow.startAnimation(turn);
			}
		}
		mState = state;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Negative heights count as 0.
	 */
	public void setVisiableHeight(int height) {
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = Math.max(0, height);
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		return mContainer.getLayoutParams().height;
	}
}
