/*
 * Exercises XListView's load-more and pull-to-refresh, counting the listener's onRefresh and
 * onLoadMore calls. setUp shows a three-row list in a bare activity. settle lets layout passes and
 * header animations complete, and touch and pull send synthetic vertical drags. The public
 * isLoading flag gates load-more: the list sets it, and the test clears it as a page arrival
 * would. stopRefresh ends a refresh and hides the header again.
 */
package com.brivovia.gamecenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;

import com.brivovia.gpndbooster.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    private Activity activity;
    private XListView list;
    /**
     * Incremented by the listener below, which reads and writes these counters.
     */
    private int refreshes;
    private int loads;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With null attributes, only the constructor's defaults apply.
        list = new XListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "Sky Runner", "Block Fall", "Turbo Drift" }));
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() {
                refreshes++;
            }

            public void onLoadMore() {
                loads++;
            }
        });
        activity.setContentView(list);
        settle();
    }

    /** Runs the looper (layout passes) past the header's slide and draws, as a frame would. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // A further short idle runs work posted during the draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x stays at 50 and only y varies; the final 0 is the meta state.
        MotionEvent ev = MotionEvent.obtain(now, now, action, 50, y, 0);
        list.dispatchTouchEvent(ev);
        // Obtained events come from a shared pool and are recycled once dispatched.
        ev.recycle();
    }

    private void pull(float distance) {
        // A drag from y=10 in four equal moves: distance 300 moves to 85, 160, 235 and 310, then
        // releases at 310.
        touch(MotionEvent.ACTION_DOWN, 10);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, 10 + distance * i / 4);
        }
        touch(MotionEvent.ACTION_UP, 10 + distance);
    }

    @Test
    public void loadMoreFiresOnceWhileLoadingAndOnlyWithAFooter() {
        // Without a footer, layout alone never asks for more rows.
        assertEquals(0, loads);
        // more pages may follow: PullToRefreshListviewFragment.onLoadSuccess adds the footer
        list.addFooterView(LayoutInflater.from(activity).inflate(R.layout.app_list_loading_view_horizontal, list, false));
        settle();
        assertEquals(1, loads);
        assertTrue(list.isLoading);
        list.requestLayout();
        settle();
        // A relayout while isLoading is still true starts no second load.
        assertEquals(1, loads);

        // the page arrived
        list.isLoading = false;
        list.requestLayout();
        settle();
        // Once isLoading is cleared, the next layout loads again.
        assertEquals(2, loads);
    }

    @Test
    public void aFullPullRefreshesUntilStopRefresh() {
        // Position 0 of the wrapping adapter is the pull header that XListView adds itself.
        XListViewHeader header = (XListViewHeader) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        int fullHeight = activity.getResources().getDimensionPixelSize(R.dimen.pull_loading_layout_height);

        // a short pull springs back without a refresh
        pull(fullHeight);
        settle();
        assertEquals(0, refreshes);
        assertEquals(0, header.getVisiableHeight());

        pull(fullHeight * 3);
        // The refresh starts on release, before settle, and the header then reports state 2.
        assertEquals(1, refreshes);
        assertEquals(2, header.getState());
        settle();
        // During a refresh the header stays open at exactly its layout height.
        assertEquals(fullHeight, header.getVisiableHeight());
        // pulling again while refreshing starts no second refresh
        pull(fullHeight * 3);
        settle();
        assertEquals(1, refreshes);

        // stopRefresh hides the header and resets its state to 0, which lets the next full pull
        // refresh again.
        list.stopRefresh();
        settle();
        assertEquals(0, header.getVisiableHeight());
        assertEquals(0, header.getState());

        pull(fullHeight * 3);
        assertEquals(2, refreshes);
    }
}
