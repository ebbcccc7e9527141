/*
 * A panel header bar with a title, an optional description, an optional "more" link and a top
 * divider, inflated from home_page_header_bar. Every constructor inflates the layout first and
 * then applies the XML attributes through initAttributes, so the setters already have child views
 * to act on. The visibility setters return this for chaining. Taps on the more view are forwarded
 * to an OnMoreClickListener.
 */
package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.gpndbooster.R;

public class PanelHeaderView extends LinearLayout {

    private TextView titleText;
    private TextView descriptionText;

    private View topDivider;
    private TextView more;

    private OnMoreClickListener mOnMoreClickListener;

    public PanelHeaderView(Context context) {
        super(context);

        init(context, null);
    }

    public PanelHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public PanelHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Attributes are read by their position in R.styleable.PanelHeaderView: 0 is the title, 1 is
     * the top divider (default shown) and 2 is the more link (default hidden).
     */
    private void initAttributes(Context context, AttributeSet attributeSet) {

        if (attributeSet != null) {
            TypedArray attr = getTypedArray(context, attributeSet, R.styleable.PanelHeaderView);
            if (attr != null) {
                try {
                    String mTitle = attr.getString(0);
                    setTitle(mTitle);

                    boolean isShowMore = attr.getBoolean(2, false);
                    showMore(isShowMore);

                    boolean isTop = attr.getBoolean(1, true);
                    showTopDivider(isTop);

                } finally {
                    // Recycling in finally returns the TypedArray even if one of the setters above
                    // throws.
                    attr.recycle();
                }
            }
        }
    }

    /**
     * Passing 0 for both the default style attribute and the default style resource means values
     * come only from the tag and the theme.
     */
    protected TypedArray getTypedArray(Context context, AttributeSet attributeSet, int[] attr) {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0);
    }

    private void init(Context context, AttributeSet attributeSet) {

        // Because a parent is given, the inflated views are attached to this layout, which lets
        // the findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.home_page_header_bar, this);

        titleText = (TextView) findViewById(R.id.header_title);
        descriptionText = (TextView) findViewById(R.id.header_description);
        more = (TextView) findViewById(R.id.header_more);
        topDivider = findViewById(R.id.divider_top);

        initAttributes(context, attributeSet);
    }

    /**
     * A null or empty title is ignored, so the text already in the layout stays.
     */
    public void setTitle(CharSequence title) {
        if (titleText != null && !TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    public PanelHeaderView showMore(boolean show) {
        if (more != null) {
            int i = show ? View.VISIBLE : View.GONE;
            more.setVisibility(i);
        }

        return this;
    }

    public PanelHeaderView showTopDivider(boolean show) {
        int i = show ? View.VISIBLE : View.GONE;
        topDivider.setVisibility(i);
        return this;
    }

    /**
     * The description view is made visible only for non-empty text. A later empty call leaves it
     * visible with its old text.
     */
    public PanelHeaderView setDescription(String description) {
        if (descriptionText != null && !TextUtils.isEmpty(description)) {
            descriptionText.setVisibility(VISIBLE);
            descriptionText.setText(description);
        }
        return this;
    }

    /**
     * The click handler reads the field at click time, so a listener set later replaces the old
     * one. Nothing is wired if the layout lacks header_more.
     */
    public void setOnMoreClickListener(OnMoreClickListener clickListener) {
        if (more != null) {
            this.mOnMoreClickListener = clickListener;

            more.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnMoreClickListener != null) {
                        mOnMoreClickListener.onMoreClick(v);
                    }
                }
            });
        }
    }

    /**
     * The title's layout params are cast to RelativeLayout.LayoutParams, so its parent in the
     * layout must be a RelativeLayout. The height is in pixels, and the width is reset to
     * WRAP_CONTENT.
     */
    public void setTitleHight(int hight) {
        if (titleText != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            params.height = hight;
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            titleText.setLayoutParams(params);
            this.requestLayout();
        }
    }

    public static interface OnMoreClickListener {
        public void onMoreClick(View v);
    }
}
