/*
 * Turns drawables, file descriptors, file paths and streams into Bitmaps. The descriptor and
 * file-name decoders work in two passes: a bounds-only decode fills outWidth and outHeight,
 * calculateInSampleSize derives a power-of-two shrink factor from them, and a second decode with
 * that factor returns the smaller bitmap.
 */
package com.brivovia.gamecenter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;

/**
 * 图片解码工具。解码失败或内存不足时返回 null，由调用方决定是否改走网络。
 */
public class BitmapUtil {

    /**
     * A BitmapDrawable hands back its own bitmap object, shared with the drawable; any other
     * drawable is drawn into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size (e.g. a plain colour) is drawn into 1x1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A reqWidth or reqHeight of 0 or less decodes at full size.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
            // outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        } catch (OutOfMemoryError e) {
            LogUtils.e("decode failed", e);
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromFileName(String fileName, int reqWidth, int reqHeight) {
        // A null path, a missing file or a directory returns null before any decode is tried.
        if (fileName == null || !new File(fileName).isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(fileName, options);
        } catch (OutOfMemoryError e) {
            LogUtils.e("decode failed", e);
            return null;
        }
    }

    /**
     * No sampling here, so the stream is decoded at full size; only OutOfMemoryError is caught.
     */
    public static Bitmap decodeStream(InputStream is) {
        try {
            return BitmapFactory.decodeStream(is);
        } catch (OutOfMemoryError e) {
            LogUtils.e("decode failed", e);
            return null;
        }
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size; 1 when no
     * size is requested. For example, 1000x800 for 250x200 gives 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Testing the halved size makes the loop stop one step early, so the decoded image never
        // drops below the request. For 1000x800 and 300x300: 500 >= 300 and 400 >= 300 give 2,
        // then 250 < 300 stops, so the result is 2 and the decode is 500x400.
        final int halfWidth = options.outWidth / 2;
        final int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
