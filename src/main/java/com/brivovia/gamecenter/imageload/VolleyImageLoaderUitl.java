package com.brivovia.gamecenter.imageload;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gpndbooster.R;

/**
 * Loads network images through one Volley ImageLoader on the application's request queue, with
 * ImageCache as its memory cache. Every method must be called on the main thread, as Volley's
 * ImageLoader requires. A listener first gets an immediate answer (isImmediate true, with the
 * cached bitmap or null), then the loaded one.
 */
public class VolleyImageLoaderUitl {

	private static VolleyImageLoaderUitl sInstance;

	private final ImageLoader mImageLoader;

	private VolleyImageLoaderUitl() {
		mImageLoader = new ImageLoader(BrivoViaApplication.getInstance().getRequestQueue(),
				ImageCache.getInstance());
	}

	/**
	 * The context is not kept: the loader works on the application's queue.
	 */
	public static synchronized VolleyImageLoaderUitl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VolleyImageLoaderUitl();
		}
		return sInstance;
	}

	/**
	 * Shows the default app icon until the image arrives, and when it fails.
	 */
	public void load(ImageView view, String url) {
		load(view, url, R.drawable.app_icon_default);
	}

	public void load(ImageView view, String url, int defaultResId) {
		loadForBitmapForListView(view, url, defaultResId);
	}

	/**
	 * For views that are reused for other urls, as list rows are: the view's pending request is
	 * cancelled, so an older image cannot land on it later. The request is kept in the view's tag.
	 */
	public void loadForBitmapForListView(ImageView view, String url, int defaultResId) {
		Object pending = view.getTag();
		if (pending instanceof ImageLoader.ImageContainer) {
			((ImageLoader.ImageContainer) pending).cancelRequest();
		}
		if (TextUtils.isEmpty(url)) {
			view.setTag(null);
			view.setImageResource(defaultResId);
			return;
		}
		view.setTag(mImageLoader.get(url,
				ImageLoader.getImageListener(view, defaultResId, defaultResId)));
	}

	public void loadImageForCallback(String url, ImageLoader.ImageListener listener) {
		loadImageForCallback(url, listener, 0, 0);
	}

	/**
	 * A size of 0 keeps the image's own size. An empty url is answered with an error at once.
	 */
	public void loadImageForCallback(String url, ImageLoader.ImageListener listener, int maxWidth,
			int maxHeight) {
		if (TextUtils.isEmpty(url)) {
			listener.onErrorResponse(new VolleyError("empty url"));
			return;
		}
		mImageLoader.get(url, listener, maxWidth, maxHeight);
	}
}
