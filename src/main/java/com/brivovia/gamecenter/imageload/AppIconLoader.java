/*
 * Shows installed-app icons in ImageViews by package name. It uses a shared memory cache, loads
 * icons from the package manager on a background executor, and posts results back through a
 * Handler. mImageViewMap keeps each package bound to the latest view that asked for it. Every load
 * checks that binding before and after the slow work, so a recycled view never gets an icon for a
 * package it no longer shows.
 */
package com.brivovia.gamecenter.imageload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.brivovia.gamecenter.util.BitmapUtil;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gpndbooster.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 *
 *category:已安装
 *item:应用图标
 *description:根据包名加载应用图标，没有就加载默认的图标，有就加载查询到的图标
 */

public class AppIconLoader {
	
	/**
	 * Shared ImageCache instance, keyed by package name.
	 */
	private ImageCache memoryCache;
	
	private Context mContext;
	
	/**
	 * Created with no arguments, so it binds to the looper of the thread that first calls
	 * getInstance; posted icons reach views only if that is the main thread.
	 */
	private Handler mHandler;
	
	private static AppIconLoader mLoader;
	
	private Bitmap mDefaultBitmap;
	
	/**
	 * weak keys
	 */
	private Map<String,ImageView> mImageViewMap;
	
	private AppIconLoader(Context context){
		mHandler = new Handler();
		mContext = context;
		memoryCache = ImageCache.getInstance();
		// Keys are weak, so an entry can disappear once its package-name string is no longer
		// reachable elsewhere. It is synchronized because executor threads read it while the UI
		// thread writes it.
		mImageViewMap = Collections.synchronizedMap(new WeakHashMap<String,ImageView>());
	}
	
	/**
	 * Only the first caller's context is kept; later calls get the same instance whatever they
	 * pass.
	 */
	public static synchronized AppIconLoader getInstance(Context context){
		if(mLoader == null){
			mLoader = new AppIconLoader(context);
		}
		return mLoader;
	}
	
	/**  
	* @see 清理列表信息  
	*/
	public void clear(){
		mImageViewMap.clear();
		// Dropping the static reference makes the next getInstance build a fresh loader, with a
		// new Handler and an empty map.
		mLoader = null;
	}
	
	public void displayImage(String url,ImageView imageView){
		if (TextUtils.isEmpty(url)) {
			return;
		}
		// Removes both the old entry for this package and any entry pointing at this view.
		// Example: view V showed "a" and is now asked for "b", so a→V is dropped and b→V added,
		// and the pending load for "a" then finds itself reused and skips.
		if (mImageViewMap.containsKey(url)) {
			mImageViewMap.remove(url);
		}
		mImageViewMap.values().remove(imageView);
		mImageViewMap.put(url, imageView);
		if (mDefaultBitmap == null) {
			mDefaultBitmap = BitmapUtil.drawableToBitmap(mContext.getResources().getDrawable(R.drawable.app_icon_default));
		}
		// A cache hit is shown at once; a miss shows the default icon until the queued load posts
		// the real one.
		Bitmap bitmap = memoryCache.getBitmap(url);
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}else{
			queueLoad(url, imageView);
			if (mDefaultBitmap != null) {
				imageView.setImageBitmap(mDefaultBitmap);
			}
		}
	}
	
	/**
	 * Shows the default, then a cached icon, and falls back to converting the given drawable; the
	 * result is cached. This overload leaves mImageViewMap unchanged.
	 */
	public void displayImage(String packageName, ImageView imageView, Drawable drawble) {
		if (mDefaultBitmap == null) {
			mDefaultBitmap = BitmapUtil.drawableToBitmap(mContext.getResources().getDrawable(
					R.drawable.app_icon_default));
		}
		if (mDefaultBitmap != null) {
			imageView.setImageBitmap(mDefaultBitmap);
		}
		Bitmap mBitmap = null;
		if(TextUtils.isEmpty(packageName) && drawble != null){
			mBitmap = BitmapUtil.drawableToBitmap(drawble);
		}else{
			mBitmap = memoryCache.getBitmap(packageName);
			if(mBitmap == null && drawble != null){
				mBitmap = BitmapUtil.drawableToBitmap(drawble);
			}
		}
		if(mBitmap != null){
			memoryCache.putBitmap(packageName, mBitmap);
			imageView.setImageBitmap(mBitmap);
		}
	}
	
	private void queueLoad(String packName,ImageView imageView){
		ImageLoad bean = new ImageLoad();
		bean.setImageView(imageView);
		bean.setpackageName(packName);
		//获取应用的icon
		TaskExecutor.executeTask(new GetBitmap(bean));
	}
	
	/**
	 * The argument is a package name. Returns null when the package is not installed or decoding
	 * runs out of memory.
	 */
	private Bitmap getBitmap(String url){
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(url, 0);
			ApplicationInfo applicationInfo = packageInfo.applicationInfo;
			Drawable loadIcon = applicationInfo.loadIcon(mContext.getPackageManager());
			return BitmapUtil.drawableToBitmap(loadIcon);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 根据url移除内存控制的图片
	 * @param url
	 */
	public void remove(String url){
		// Blanks the bound view before dropping the entry, so a pending load for this package also
		// finds no binding and skips.
		if (mImageViewMap.containsKey(url)) {
			mImageViewMap.get(url).setImageBitmap(null);
			mImageViewMap.get(url).setImageDrawable(null);
			mImageViewMap.remove(url);
		}
	}

	private class GetBitmap implements Runnable{
		private ImageLoad bean;
		public GetBitmap(ImageLoad bean){
			this.bean = bean;
		}
		@Override
		public void run() {
			// Checked before the package-manager call, so views already bound to another package
			// cost no work.
			if (imageViewReused(bean)) {
				return;
			}
			final Bitmap bitmap = getBitmap(bean.getpackageName());
			if (bitmap != null) {
				// Cached even if the view is later reassigned, so the next display of this package
				// hits the cache.
				memoryCache.putBitmap(bean.getpackageName(), bitmap);
				//在handlder里面img.setImageBitmap(bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread because the view may have been rebound
						// while the icon was loading.
						if (!imageViewReused(bean)) {
							bean.getImageView().setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Returns true when the load's view is no longer registered for the package, whether the entry
	 * was removed, cleared, collected or the view now shows another package.
	 */
	private boolean imageViewReused(ImageLoad imageLoad){
		ImageView tag = mImageViewMap.get(imageLoad.getpackageName());
		if(tag == null || tag != imageLoad.getImageView())
			return true;
		return false;
	}
	private class ImageLoad{
		private String packageName;
		private ImageView imageView;
		public String getpackageName() {
			return packageName;
		}
		public void setpackageName(String url) {
			this.packageName = url;
		}
		public ImageView getImageView() {
			return imageView;
		}
		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}
		
	}
}
