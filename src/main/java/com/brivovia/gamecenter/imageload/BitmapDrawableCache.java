package com.brivovia.gamecenter.imageload;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.brivovia.gamecenter.util.LogUtils;

public class BitmapDrawableCache {
	
	private LruCache<String, RecyclingBitmapDrawable>  mCache;
	
	private boolean mMarkDestroy;

	public BitmapDrawableCache(int sizeToCache) {
		LogUtils.d("BitmapCache#"+sizeToCache +" bytes of memory will be used for bitmap caching.");
		// sizeToCache is in bytes because sizeOf returns each bitmap's byte count. For example, a
		// 100x100 ARGB_8888 icon has 400 row bytes x 100 rows = 40,000.
		mCache = new LruCache<String, RecyclingBitmapDrawable>(sizeToCache){
            @Override
            protected int sizeOf(String key, RecyclingBitmapDrawable bitmapDrawable) {
                return bitmapDrawable.getBitmap().getRowBytes() * bitmapDrawable.getBitmap().getHeight();
            }

            /**
             * 这个方法会在remove调用后执行，它的语义是key对应的资源已经被回收。
             */
            protected void entryRemoved(boolean evicted, String key,
            		RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
                // After destroy(), removed bitmaps are recycled at once. Otherwise the drawable is
                // only marked uncached and its reference counting decides when to recycle.
                // LruCache also calls this when put replaces an entry.
                if (mMarkDestroy) {
                    //only destroy the memory copy
                    Bitmap oldBitmap = oldValue.getBitmap();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) oldBitmap.recycle();
                } else {
                    //mark it as not cached by memory cache for ref counting recycle
                    oldValue.setIsCached(false);
                }
            }
        };
        
	}
	

	 /**
     * Add the bitmap drawable to the memory cache.
     *
     * @param data
     * @param bitmapDrawable
     */
    public void addToMemoryCache(String data, RecyclingBitmapDrawable bitmapDrawable) {
        // Null or recycled bitmaps are never cached.
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
            // Add to memory cache
            bitmapDrawable.setIsCached(true);
            mCache.put(data, bitmapDrawable);
            
        }
    }

    /**
     * Get from memory cache.
     *
     * @param data - Unique identifier for which item to get
     * @return The cached bitmap drawable or null if not found
     */
    public RecyclingBitmapDrawable getFromMemoryCache(String data) {
    	RecyclingBitmapDrawable cacheFound = mCache.get(data);
        //ensure the BitmapDrawable still stores valid bitmap resource
    	RecyclingBitmapDrawable cache = cacheFound;
        // An entry whose bitmap is no longer valid is reported as a miss but stays in the cache.
        if (cacheFound != null && !cacheFound.hasValidBitmap()) {
            cache = null;
        }
        return cache;
    }
    
    public void removeFromMemoryCache(String data){
    	mCache.remove(data);
    }
    
    /**
     * mark for destroy;
     */
    public void destroy(){
        // The flag is set before evictAll so every evicted bitmap is recycled. The flag is never
        // reset, so all later removals recycle too.
        mMarkDestroy = true;
        mCache.evictAll();
    }

    /**
     * clean cache
     */
    public void clean(){
        LogUtils.d("BitmapCache#clean");
        mCache.evictAll();
    }
	
	

}
