package com.brivovia.gamecenter.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal strip of the app detail screens. It is AppHorizontalScrollLazyView under the
 * name those screens use; they do not use its lazy-load reports.
 */
public class AppHorizontalScrollView extends AppHorizontalScrollLazyView {

	public AppHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
