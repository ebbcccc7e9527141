package com.brivovia.gamecenter.widget.processbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.brivovia.gamecenter.widget.common.ViewCompat;
import com.brivovia.gpndbooster.R;

/**
 * Button that shows a progress of 0..100 in its background. 0 is the normal button (with a
 * pressed state), 1..99 fills that share of the width from the left in the progress colour, 100
 * is the complete colour and -1 the error colour. The colours and the corner radius come from the
 * FlatButton and ProcessButton attributes. The text is the caller's: set it after setProgress.
 */
public class SubmitProcessButton extends Button {

	private final Drawable mNormalDrawable;
	private final GradientDrawable mProgressDrawable;
	private final GradientDrawable mCompleteDrawable;
	private final GradientDrawable mErrorDrawable;

	private int mProgress;

	public SubmitProcessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray flat = context.obtainStyledAttributes(attrs, R.styleable.FlatButton);
		float radius = flat.getDimension(R.styleable.FlatButton_pb_cornerRadius, 0);
		StateListDrawable normal = new StateListDrawable();
		normal.addState(new int[] { android.R.attr.state_pressed }, rect(radius,
				flat.getColor(R.styleable.FlatButton_pb_colorPressed, color(R.color.blue_pressed))));
		normal.addState(new int[0], rect(radius,
				flat.getColor(R.styleable.FlatButton_pb_colorNormal, color(R.color.blue_normal))));
		mNormalDrawable = normal;
		flat.recycle();

		TypedArray process = context.obtainStyledAttributes(attrs, R.styleable.ProcessButton);
		mProgressDrawable = rect(radius, process.getColor(R.styleable.ProcessButton_pb_colorProgress,
				color(R.color.purple_progress)));
		mCompleteDrawable = rect(radius, process.getColor(R.styleable.ProcessButton_pb_colorComplete,
				color(R.color.green_complete)));
		mErrorDrawable = rect(radius, process.getColor(R.styleable.ProcessButton_pb_colorError,
				color(R.color.red_error)));
		process.recycle();
		setNormalState();
	}

	private int color(int resId) {
		return getResources().getColor(resId);
	}

	private static GradientDrawable rect(float radius, int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(radius);
		drawable.setColor(color);
		return drawable;
	}

	public void setNormalState() {
		setProgress(0);
	}

	/**
	 * 0..100, or -1 for an error.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		if (progress == 100) {
			ViewCompat.setBackground(this, mCompleteDrawable);
		} else if (progress == -1) {
			ViewCompat.setBackground(this, mErrorDrawable);
		} else {
			ViewCompat.setBackground(this, mNormalDrawable);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mProgress > 0 && mProgress < 100) {
			mProgressDrawable.setBounds(0, 0, getWidth() * mProgress / 100, getHeight());
			mProgressDrawable.draw(canvas);
		}
		super.onDraw(canvas);
	}
}
