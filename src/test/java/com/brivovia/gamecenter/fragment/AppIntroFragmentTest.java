/*
 * Opens a game's details from the daily-three panel and waits for its four screenshots. It checks
 * that the intro text collapses to 3 lines and expands to 100. It then taps the third screenshot
 * and follows the gallery activity that opens. The gallery's pager and its row of dots must agree:
 * the current page index matches the index of the one dot drawn from the red drawable, both on
 * opening and after paging. Tapping a page ends the gallery.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.LargerPictureGalleryActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.StoreTestCase;
import com.brivovia.gpndbooster.R;

import org.junit.Test;

/** The intro tab of the app details: its text, and the screenshot strip with its gallery. */
public class AppIntroFragmentTest extends StoreTestCase {

    /** The index of the gallery's red dot, -1 when none is red. */
    static int redDot(ViewGroup dots) {
        // Finds the red dot through the shadow drawable's source resource id, returning the first
        // match; with dots at indexes 0 to 3 and the third red, it returns 2.
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.point_red) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void introAndScreenshots() {
        MainActivity main = startMain();
        main.findViewById(R.id.daily_icon1).performClick();
        final AppDetailsActivity details = next(main, AppDetailsActivity.class);
        waitForDetails(details, "Turbo Drift");
        final ViewGroup strip = (ViewGroup) details.findViewById(R.id.app_intro_horizontal_layout);
        waitFor("the screenshot strip", new Callable<Boolean>() {
            public Boolean call() {
                // The strip is expected to hold exactly four screenshot views once loaded.
                return strip.getChildCount() == 4;
            }
        });
        TextView intro = (TextView) details.findViewById(R.id.intro_details);
        assertTrue(intro.getText().toString().startsWith("Tune your car"));
        // Collapsed, the intro shows 3 lines; the expand icon raises this to 100, and tapping the
        // text itself collapses it back to 3.
        assertEquals(3, intro.getMaxLines());
        details.findViewById(R.id.expand_intro_img).performClick();
        assertEquals(100, intro.getMaxLines());
        intro.performClick();
        assertEquals(3, intro.getMaxLines());

        // The third screenshot opens the gallery at that picture, with one dot a picture.
        strip.getChildAt(2).performClick();
        LargerPictureGalleryActivity gallery = next(details, LargerPictureGalleryActivity.class);
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.larger_picture_viewpager);
        waitFor("the gallery's pages", new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        ViewGroup dots = (ViewGroup) gallery.findViewById(R.id.larger_picture_indicator_layout);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(4, dots.getChildCount());
        assertEquals(2, redDot(dots));
        // Moving the pager to page 3 must move the red dot to index 3 as well.
        pager.setCurrentItem(3);
        assertEquals(3, redDot(dots));
        // Tapping the shown page is expected to finish the gallery activity.
        pager.getChildAt(0).performClick();
        assertTrue(gallery.isFinishing());
    }
}
