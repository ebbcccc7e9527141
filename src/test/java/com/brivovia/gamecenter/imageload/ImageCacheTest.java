/*
 * Checks that ImageCache never hands back a bitmap that was recycled after it was cached. It also
 * checks that AppIconLoader, meeting such an entry under a package-name key, loads a fresh icon,
 * shows it and replaces the cache entry. Keys are plain strings; one URL-style key and one
 * package-name key are used.
 */
package com.brivovia.gamecenter.imageload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.brivovia.gamecenter.BrivoViaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void aRecycledBitmapIsNeverHandedOut() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        ImageCache cache = ImageCache.getInstance();
        Bitmap live = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Bitmap dead = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cache.putBitmap("#W0#H0http://localhost/icon/1001.png", live);
        cache.putBitmap("com.stubgames.skyrunner", dead);
        // Recycled only after it is stored, so the cache holds a reference to a dead bitmap.
        dead.recycle();

        assertSame(live, cache.getBitmap("#W0#H0http://localhost/icon/1001.png"));
        // The live entry comes back as the same object, while the recycled one reads as null.
        assertNull(cache.getBitmap("com.stubgames.skyrunner"));

        // the installed-app icon loader then shows a fresh icon and caches that one instead
        cache.putBitmap("com.stubgames.skyrunner", dead);
        ImageView view = new ImageView(app);
        // The recycled bitmap was put back under this key just before, so the loader meets the
        // dead entry; the ColorDrawable is the placeholder argument.
        AppIconLoader.getInstance(app).displayImage("com.stubgames.skyrunner", view, new ColorDrawable(0xff3366cc));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertNotSame(dead, shown);
        assertFalse(shown.isRecycled());
        // The fresh bitmap has replaced the recycled one under the same key.
        assertSame(shown, cache.getBitmap("com.stubgames.skyrunner"));
    }
}
