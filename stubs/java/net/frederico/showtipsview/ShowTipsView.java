/*
 * Stand-in for the outside tips-overlay library (net.frederico.showtipsview): a full-window
 * overlay that dims the screen except around the target view, shows the title next to the target
 * and a "Got it" button. The button removes the overlay and calls the callback. Touches do not
 * reach the views below while it shows.
 */
package net.frederico.showtipsview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ShowTipsView extends RelativeLayout {
    public static final int MODE_RECT = 2;

    private View mTarget;
    private String mTitle;
    private int mTipsMode;
    private int mDelay;
    private ShowTipsViewInterface mCallback;

    private final Rect mTargetRect = new Rect();
    private final Path mPath = new Path();
    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout mContent;
    private final TextView mTitleView;

    public ShowTipsView(Context context) {
        super(context);
        setClickable(true);
        mDimPaint.setColor(Color.argb(0xcc, 0, 0, 0));
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(dp(2));

        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(16);
        mContent.setPadding(pad, 0, pad, 0);

        mTitleView = new TextView(context);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTitleView.setGravity(Gravity.CENTER);
        mContent.addView(mTitleView);

        Button gotIt = new Button(context);
        gotIt.setText("Got it");
        gotIt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(ShowTipsView.this);
                }
                if (mCallback != null) {
                    mCallback.gotItClicked();
                }
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(12);
        mContent.addView(gotIt, buttonParams);
    }

    void setTarget(View target) {
        mTarget = target;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    void setTipsMode(int tipsMode) {
        mTipsMode = tipsMode;
    }

    void setDelay(int delay) {
        mDelay = delay;
    }

    public void setCallback(ShowTipsViewInterface callback) {
        mCallback = callback;
    }

    /**
     * Adds the overlay on top of the activity's window after the delay.
     */
    public void show(Activity activity) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) {
                    return;
                }
                if (mTarget != null) {
                    int[] location = new int[2];
                    mTarget.getLocationInWindow(location);
                    mTargetRect.set(location[0], location[1],
                            location[0] + mTarget.getWidth(), location[1] + mTarget.getHeight());
                }
                mTitleView.setText(mTitle);

                // The text goes below a target in the upper half of the window, above one in the
                // lower half.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                int gap = dp(24);
                if (mTargetRect.centerY() < decor.getHeight() / 2) {
                    params.addRule(ALIGN_PARENT_TOP);
                    params.topMargin = mTargetRect.bottom + gap;
                } else {
                    params.addRule(ALIGN_PARENT_BOTTOM);
                    params.bottomMargin = decor.getHeight() - mTargetRect.top + gap;
                }
                addView(mContent, params);

                decor.addView(ShowTipsView.this, new ViewGroup.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(300);
                startAnimation(fadeIn);
            }
        }, mDelay);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int pad = dp(8);
        mPath.reset();
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mTipsMode == MODE_RECT) {
            RectF hole = new RectF(mTargetRect.left - pad, mTargetRect.top - pad,
                    mTargetRect.right + pad, mTargetRect.bottom + pad);
            mPath.addRoundRect(hole, pad, pad, Path.Direction.CW);
            canvas.drawPath(mPath, mDimPaint);
            canvas.drawRoundRect(hole, pad, pad, mRingPaint);
        } else {
            float radius = Math.max(mTargetRect.width(), mTargetRect.height()) / 2f + pad;
            mPath.addCircle(mTargetRect.exactCenterX(), mTargetRect.exactCenterY(), radius, Path.Direction.CW);
            canvas.drawPath(mPath, mDimPaint);
            canvas.drawCircle(mTargetRect.exactCenterX(), mTargetRect.exactCenterY(), radius, mRingPaint);
        }
        super.dispatchDraw(canvas);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
