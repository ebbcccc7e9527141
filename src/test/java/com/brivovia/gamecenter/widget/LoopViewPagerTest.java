/*
 * Checks that LoopViewPager wraps around when advanced one page at a time, as RollingAppPanel's
 * timer does. Past the last page, item -1 shows a copy of it. The next step to item 0 scrolls on
 * by one page width instead of jumping back. show builds plain text pages, settle runs the looper
 * and draws so scrolls finish, and shown finds the page whose left edge equals the scroll offset.
 */
package com.brivovia.gamecenter.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivovia.gamecenter.adapter.SimpleViewPagerAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoopViewPagerTest {

    private Activity activity;
    private LoopViewPager pager;

    private void show(int pages) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new LoopViewPager(activity, null);
        List<TextView> views = new ArrayList<TextView>();
        for (int i = 0; i < pages; i++) {
            TextView view = new TextView(activity);
            view.setText("p" + i);
            views.add(view);
        }
        activity.setContentView(pager);
        pager.setAdapter(new SimpleViewPagerAdapter(views));
        // Layout and the first scroll need looper time and a drawn frame before children have
        // positions.
        settle();
    }

    private void settle() {
        // Each round idles 400 ms and then draws the whole window into a bitmap of its size, and
        // three rounds let a smooth scroll started by tick reach its end.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            View root = activity.getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The text of the page the pager has scrolled to. */
    private String shown() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A child whose left edge equals scrollX is fully in view; mid-scroll no child
            // matches, and null is returned.
            if (child.getLeft() == pager.getScrollX()) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    /** One tick of RollingAppPanel's timer. */
    private void tick() {
        // Smooth scrolling is used, so settle must run before the new position can be read.
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        settle();
    }

    @Test
    public void goesOnFromTheLastPageToTheFirst() {
        show(4);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("p0", shown());
        for (int i = 1; i < 4; i++) {
            tick();
            assertEquals(i, pager.getCurrentItem());
            assertEquals("p" + i, shown());
        }
        // past the last page: the copy of the last page stands in, then the pager slides on to p0
        tick();
        // The step past the last page reports item -1 while showing p3, the copy of the last page.
        assertEquals(-1, pager.getCurrentItem());
        assertEquals("p3", shown());
        int scrollAtCopy = pager.getScrollX();
        tick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("p0", shown());
        // Item 0 lies one width to the right of the copy: with a width of 480, a scrollX of X at
        // the copy becomes X + 480.
        assertEquals(scrollAtCopy + pager.getWidth(), pager.getScrollX());
        tick();
        assertEquals("p1", shown());
    }

    @Test
    public void twoPagesGoBackToTheFirst() {
        show(2);
        tick();
        assertEquals("p1", shown());
        tick();
        // With two pages, the copy at item -1 shows p0, so p0 stays in view for two ticks before
        // p1 comes back.
        assertEquals(-1, pager.getCurrentItem());
        assertEquals("p0", shown());
        tick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("p0", shown());
        tick();
        assertEquals("p1", shown());
    }
}
