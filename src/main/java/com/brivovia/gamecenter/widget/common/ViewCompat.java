/*
 * Offers one static background setter that works on every API level.
 */
package com.brivovia.gamecenter.widget.common;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * View calls whose name changed between API levels.
 */
public final class ViewCompat {

	private ViewCompat() {
	}

	@SuppressWarnings("deprecation")
	@TargetApi(16)
	public static void setBackground(View view, Drawable background) {
		// View.setBackground exists only from API 16; below it the older name is the one
		// available.
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}
}
