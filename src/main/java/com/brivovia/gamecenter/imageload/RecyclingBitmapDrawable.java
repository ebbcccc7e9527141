package com.brivovia.gamecenter.imageload;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that recycles its bitmap once no memory cache holds it and no view shows it.
 * Caches report through setIsCached, views (RecyclingImageView) through setIsDisplayed; each
 * true is matched by a later false.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int mCacheCount;
	private int mDisplayCount;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public synchronized void setIsCached(boolean isCached) {
		mCacheCount += isCached ? 1 : -1;
		recycleIfUnused();
	}

	public synchronized void setIsDisplayed(boolean isDisplayed) {
		mDisplayCount += isDisplayed ? 1 : -1;
		recycleIfUnused();
	}

	synchronized boolean hasValidBitmap() {
		Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}

	private void recycleIfUnused() {
		if (mCacheCount <= 0 && mDisplayCount <= 0 && hasValidBitmap()) {
			getBitmap().recycle();
		}
	}
}
