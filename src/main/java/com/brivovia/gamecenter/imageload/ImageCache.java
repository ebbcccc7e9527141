package com.brivovia.gamecenter.imageload;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.brivovia.gamecenter.BrivoViaApplication;

/**
 * The process-wide memory cache of bitmaps: the first level of VolleyImageLoaderUitl's loader
 * (keyed by Volley's size and url key) and of AppIconLoader (keyed by package name). It holds up
 * to an eighth of the heap, counted in bitmap bytes. Evicted bitmaps are not recycled, because a
 * view may still show them.
 */
public class ImageCache implements ImageLoader.ImageCache {

	private final LruCache<String, Bitmap> mCache;

	private ImageCache() {
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * The instance lives in the application, created on first use.
	 */
	public static synchronized ImageCache getInstance() {
		BrivoViaApplication app = BrivoViaApplication.getInstance();
		if (app.getImageCache() == null) {
			app.setImageCache(new ImageCache());
		}
		return app.getImageCache();
	}

	/**
	 * A bitmap recycled since it was cached counts as a miss and is dropped.
	 */
	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null && bitmap.isRecycled()) {
			mCache.remove(url);
			return null;
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			mCache.put(url, bitmap);
		}
	}
}
