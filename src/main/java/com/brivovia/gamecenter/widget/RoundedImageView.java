package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivovia.gpndbooster.R;

/**
 * ImageView that shows its image inside rounded corners (corner_radius, by default
 * R.dimen.corner_radius) or an oval (oval), with an optional border (border_width, border_color)
 * drawn just inside the edge. With mutate_background the background is cut to the same shape.
 * The shape is a clip of the view, so any drawable set later, as image loaders do, is shaped too.
 */
public class RoundedImageView extends ImageView {

	private final float mCornerRadius;
	private final float mBorderWidth;
	private final boolean mOval;
	private final boolean mMutateBackground;

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
		mCornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius,
				getResources().getDimension(R.dimen.corner_radius));
		mBorderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK));
		mOval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
		mMutateBackground = a.getBoolean(R.styleable.RoundedImageView_mutate_background, false);
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	public void draw(Canvas canvas) {
		if (!mMutateBackground) {
			super.draw(canvas);
			return;
		}
		int saveCount = canvas.save();
		canvas.clipPath(shape(0));
		super.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.save();
		canvas.clipPath(shape(0));
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
		if (mBorderWidth > 0) {
			canvas.drawPath(shape(mBorderWidth / 2), mBorderPaint);
		}
	}

	/**
	 * The outline of the view, moved inwards by inset on every side.
	 */
	private Path shape(float inset) {
		mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		mPath.reset();
		if (mOval) {
			mPath.addOval(mRect, Path.Direction.CW);
		} else {
			float radius = Math.max(0, mCornerRadius - inset);
			mPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		}
		return mPath;
	}
}
