/*
 * A TextView that makes part of its text clickable and reports taps to one
 * OnHyperlinkClickListener. The setters return this so calls can be chained. The inner span reads
 * the colour and underline settings each time it draws, not when it is created. Every
 * setHyperlinkText overload installs LinkMovementMethod, which is what passes touches on to
 * ClickableSpan objects.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class HyperlinkTextView extends TextView {

    private int color;
    private OnHyperlinkClickListener mListener;
    private boolean showUnderline = true;

    public HyperlinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HyperlinkTextView(Context context) {
        super(context);
    }

    public HyperlinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HyperlinkTextView setColor(int color) {
        this.color = color;
        return this;
    }

    public HyperlinkTextView setOnHyperlinkClickListener(OnHyperlinkClickListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * start and end are character offsets, with end exclusive, and must lie inside text or setSpan
     * throws. For "Read terms" with 5 and 10, only "terms" is clickable.
     */
    public HyperlinkTextView setHyperlinkText(String text, int start, int end) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new MyClickSpan(), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.setMovementMethod(LinkMovementMethod.getInstance());
        this.setText(spannableString);

        return this;
    }

    /**
     * These overloads add no span of their own; only spans already in the passed text respond to
     * taps.
     */
    public HyperlinkTextView setHyperlinkText(SpannableString spannableString) {
        this.setMovementMethod(LinkMovementMethod.getInstance());
        this.setText(spannableString);
        return this;
    }

    public HyperlinkTextView setHyperlinkText(SpannableStringBuilder spannableStringBuilder) {
        this.setMovementMethod(LinkMovementMethod.getInstance());
        this.setText(spannableStringBuilder);
        return this;
    }

    public HyperlinkTextView showUnderline(boolean show) {
        this.showUnderline = show;
        return this;
    }

    public static interface OnHyperlinkClickListener {
        public void OnHyperlinkClick();
    }

    private class MyClickSpan extends ClickableSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            // A colour of 0 counts as unset. On the first draw it is replaced with resolved black,
            // and that value is written back to the field.
            if (color == 0) {
                // 默认黑色：需要把资源 ID 解析为颜色值
                color = getResources().getColor(android.R.color.black);
            }
            ds.setColor(color);
            ds.setUnderlineText(showUnderline);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.OnHyperlinkClick();
            }
        }
    }
}
