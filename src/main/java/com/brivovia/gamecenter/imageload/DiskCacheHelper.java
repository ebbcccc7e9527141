/*
 * Stores bitmaps on disk as compressed entries keyed by a hash of their data string, using
 * DiskLruCache. Every open, read, write, remove, flush and close runs under mDiskCacheLock, so
 * only one thread touches the cache at a time. The constructor opens the cache at once, and
 * clearCache or a later initDiskCache can reopen it after a close. Reads run on an AsyncTask, but
 * the caller blocks on its result, so getBitmapFromDiskCache is synchronous from the caller's
 * view.
 */
package com.brivovia.gamecenter.imageload;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import com.brivovia.gamecenter.util.BitmapUtil;
import com.brivovia.gamecenter.util.FileUtil;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Disk cache for bitmaps backed by DiskLruCache.
 *
 */
public class DiskCacheHelper {

	// Disk lru cache
	private DiskLruCache mDiskLruCache;
	
	/**
	 * Supplies the directory, the byte limit and the compress quality.
	 */
	private ImageCacheParams mCacheParams;
	
	/**
	 * Guards mDiskLruCache and mDiskCacheStarting; initDiskCache notifies waiters on it.
	 */
	private final Object mDiskCacheLock = new Object();
	
	/**
	 * True until initDiskCache finishes; clearCache sets it back to true before reopening.
	 */
	private boolean mDiskCacheStarting = true;
	
	/**
	 * The cache is opened with one value per entry, so index 0 is the only stream.
	 */
	private static final int DISK_CACHE_INDEX = 0;
	
	private Context mContext;
	
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	private static final int DEFAULT_DISK_CACHE_SIZE = 10 * 1024 * 1024; // Default disk cache size

    /**
     * Applies to JPEG output; PNG is lossless and ignores the quality value.
     */
    private static final int DEFAULT_COMPRESS_QUALITY = 50;

	/**
	 * Creates a new disk cache object and inititalizes it properly
	 *
	 * @param imageCacheParams
	 */
	public DiskCacheHelper(ImageCacheParams imageCacheParams,Context context) {
		mCacheParams = imageCacheParams;
		mContext = context;
		// The directory creation and cache open run on the constructing thread.
		initDiskCache();
	}
	
	/**
	 * Initialize the disk cache
	 */
	public void initDiskCache() {
		// Set up disk cache
        synchronized (mDiskCacheLock) {
            // A no-op while an open cache exists, so repeated calls are cheap.
            if (mDiskLruCache == null || mDiskLruCache.isClosed()) {
                File cacheDir = new File(mCacheParams.diskCacheDir);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // Opens only if free space exceeds the limit; with the 10 MiB default, more than
                // 10485760 usable bytes are needed. Otherwise mDiskLruCache stays null and all
                // reads and writes do nothing.
                if (getUsableSpace(cacheDir) > mCacheParams.diskCacheSize) {
                    try {
                        mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, mCacheParams.diskCacheSize);
                    } catch (final IOException e) {
                    }
                }
            }
            // Cleared even when opening failed or was skipped, so nothing waits for a cache that
            // will never open.
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
	}
	
	/**
	 * Get bitmap from disk cache on a background task and wait for the result;
	 * @param data
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	@TargetApi(11)
	public Bitmap getBitmapFromDiskCache(String data,int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			// From API 11 the default AsyncTask executor is serial, so the thread pool keeps this
			// blocking read from queueing behind other tasks. get() blocks the caller and yields
			// null on interruption or task failure.
			if(Build.VERSION.SDK_INT > 10){
				bitmap = new BitmapWorkerTask(data,reqWidth,reqHeight).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
			}else{
				bitmap = new BitmapWorkerTask(data,reqWidth,reqHeight).execute().get();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	
	public Bitmap getBitmapFromDiskCache(String data) {
		// Zero sizes make the worker fall back to the screen dimensions.
		return getBitmapFromDiskCache(data,0,0);
	}

	
	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
		String extensionName = FileUtil.getExtensionName(data);
		// The format follows the key's extension, so "icon.PNG" lowercases to png and is stored as
		// PNG; anything else becomes JPEG.
		if(!TextUtils.isEmpty(extensionName) && extensionName.toLowerCase().equals("png")){
			compressFormat = Bitmap.CompressFormat.PNG;
		}
		
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null) {
				final String key = Util.hashKeyForDisk(data);
				OutputStream out = null;
				try {
					DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
					// Only absent keys are written, and existing entries are never overwritten;
					// for a present entry the snapshot stream is just closed.
					if (snapshot == null) {
						final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
						if (editor != null) {
							boolean committed = false;
							try {
								out = editor.newOutputStream(DISK_CACHE_INDEX);
								bitmap.compress(compressFormat,
										mCacheParams.compressQuality, out);
								// The committed flag makes the finally block abort a half-written
								// entry if compress or commit throws, so the key is not left in
								// edit state.
								editor.commit();
								committed = true;
								out.close();
							} finally {
								if (!committed) {
									try {
										editor.abort();
									} catch (IOException e) {}
								}
							}
						}
					} else {
						snapshot.getInputStream(DISK_CACHE_INDEX).close();
					}
				} catch (IOException e) {
					LogUtils.e("addBitmapToCache - " + e);
				} catch (Exception e) {
					LogUtils.e("addBitmapToCache - " + e);

				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {}
				}
			}
		}
	}
	
	public void clearCache() {
        synchronized (mDiskCacheLock) {
            mDiskCacheStarting = true;
            // Does nothing unless an open cache exists. Otherwise it deletes all entries and calls
            // initDiskCache, which recreates the directory and reopens.
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache.delete();
                } catch (IOException e) {
                }
                mDiskLruCache = null;
                initDiskCache();
            }
        }
    }
	
	/**
     * Flush the disk cache
     */
    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Close the disk cache
     */
    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                        // Nulling the field lets initDiskCache open the cache again later.
                        mDiskLruCache = null;
                    }
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * True only when an entry existed and was removed; false when the cache is unavailable or the
     * removal throws.
     */
    public boolean remove(String data){
    	boolean delete = false;
		synchronized (mDiskCacheLock) {
			if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
				final String key = Util.hashKeyForDisk(data);
				try {
					delete = mDiskLruCache.remove(key);
				} catch (IOException e) {
					return delete;
				}
			}
		}
		return delete;
    	
    }
    
    /**
     * Defaults are a 10 MiB limit and quality 50; the directory must be given.
     */
    public static class ImageCacheParams {
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public String diskCacheDir;
        public int compressQuality = DEFAULT_COMPRESS_QUALITY;

        public ImageCacheParams(String diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }
    }
	
	
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private String mData;
		
		private int reqHeight;
		
		private int reqWidth;
		
		public BitmapWorkerTask(String data,int reqWidth,int reqHeight) {
			this.mData = data;
			this.reqHeight = reqHeight;
			this.reqWidth = reqWidth;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			if(TextUtils.isEmpty(mData)){
				return null;
			}
			LogUtils.v("doInBackground - starting work->" + mData);
			Bitmap bitmap = null;
			
			synchronized (mDiskCacheLock) {
				if (mDiskLruCache != null) {
					InputStream inputStream = null;
					try {
						final String key = Util.hashKeyForDisk(mData);
						DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key,true);
						if (snapshot != null) {
							inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
							if (inputStream != null) {
								FileDescriptor fileDescriptor = ((FileInputStream) inputStream).getFD();
								// Fall back to the screen size when no target size is given
								int reqW = reqWidth > 0?reqWidth:Util.getScreenWidth(mContext);
								int reqH = reqHeight > 0?reqHeight:Util.getScreenHeight(mContext);
								bitmap = BitmapUtil.decodeSampledBitmapFromDescriptor(fileDescriptor, reqW, reqH);
								// When descriptor decoding yields null, the same stream is decoded
								// directly as a fallback.
								if(bitmap == null){
									bitmap = BitmapUtil.decodeStream(inputStream);
								}
							}
						}
					} catch (final IOException e) {
						LogUtils.e("getBitmapFromDiskCache - " + e);
					} finally {
						try {
							if (inputStream != null) {
								inputStream.close();
								inputStream = null;
							}
						} catch (IOException e) {}
					}
				}
			}
			return bitmap;
		}

		/**
		 * Left empty because callers take the result through get() rather than a callback.
		 */
		@Override
		protected void onPostExecute(Bitmap value) {
		}
        
		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(Bitmap value) {
			super.onCancelled(value);
		}
	}
	
	
	/**
	 * @param path
	 * @return Available space in bytes.
	 */
	@TargetApi(9)
	public static long getUsableSpace(File path) {
		if (Util.hasGingerbread()) {
			return path.getUsableSpace();
		}
		final StatFs stats = new StatFs(path.getPath());
		// Both values are widened before multiplying. For example, 4096 * 1000000 = 4096000000
		// exceeds the int maximum of 2147483647.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}
}
