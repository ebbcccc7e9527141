/*
 * Wraps a full-screen PopupWindow that shows a message and a cancel button, centred over an
 * Activity's window. The constructor inflates the layout and attaches the caller's click listener
 * to the button. show and dismiss act only when the popup is in the opposite state, and both
 * report whether they changed anything. The tag is stored on the message TextView, so it lives as
 * long as this wrapper.
 */
package com.brivovia.gamecenter.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivovia.gpndbooster.R;

public class SpinningPopupWindow {

	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private TextView mMsgTextView;
	private Button mBtnCancel;

	private View mButtonLayout;

	public SpinningPopupWindow(Activity activity,
			View.OnClickListener onClickListener, String msg, String btnText) {

		mActivity = activity;

		LayoutInflater mLayoutInflater = LayoutInflater.from(activity);

		View myView = mLayoutInflater.inflate(R.layout.spinning_popup_window,
				null);

		// MATCH_PARENT in both directions makes the popup cover the whole window.
		mPopupWindow = new PopupWindow(myView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setAnimationStyle(R.style.alpha_transform_popup);

		mButtonLayout = myView.findViewById(R.id.llButtonLayout);
		mBtnCancel = (Button) mButtonLayout
				.findViewById(R.id.btnSpinningPopupCancel);
		mBtnCancel.setOnClickListener(onClickListener);
		// A null btnText keeps the button text from the layout.
		if (btnText != null) {
			mBtnCancel.setText(btnText);
		}

		mMsgTextView = (TextView) myView.findViewById(R.id.tvMsg);
		mMsgTextView.setText(msg);
	}

	public void setTag(Object obj) {
		mMsgTextView.setTag(obj);
	}

	public Object getTag() {
		return mMsgTextView.getTag();
	}

	/**
	 * 不带msg
	 * 
	 * @param activity
	 * @param onClickListener
	 */
	public SpinningPopupWindow(Activity activity,
			View.OnClickListener onClickListener, String btnText) {
		// Passes a null message to the main constructor.
		this(activity, onClickListener, null, btnText);
	}

	public void setMessage(String msg) {
		mMsgTextView.setText(msg);
	}

	public boolean show() {
		return show(true);
	}

	/**
	 * Does nothing and returns false when the activity is missing or finishing, or the popup is
	 * already showing. Otherwise it shows or hides the button row according to the flag and
	 * returns true.
	 */
	public boolean show(boolean shouldShowButton) {
		boolean isSucceed = false;
		if (mActivity != null && !mActivity.isFinishing() && mPopupWindow != null
				&& !mPopupWindow.isShowing()) {
			if (shouldShowButton) {
				mButtonLayout.setVisibility(View.VISIBLE);
			} else {
				mButtonLayout.setVisibility(View.GONE);
			}

			// Anchored to the decor view's root so the centred popup covers the activity's whole
			// window.
			mPopupWindow.showAtLocation(
					mActivity.getWindow().getDecorView()
							.getRootView(), Gravity.CENTER, 0, 0);
			isSucceed = true;
		}
		return isSucceed;
	}

	public boolean dismiss() {
		boolean isSucceed = false;
		// Dismisses the popup if it is showing, even while the activity is finishing.
		if (mActivity != null && mPopupWindow != null
				&& mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			isSucceed = true;
		}
		return isSucceed;
	}
	
	public boolean isShowning(){
		return mPopupWindow.isShowing();
	}
}
