package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.HotAndOthersPlayingGamesActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.MainActivityTest;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class HomeFragment2Test extends AppTestCase {

    /** A finger pulls the page down from its top. */
    private static void pull(ScrollView scroll) {
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 600; y += 40) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
    }

    @Test
    public void portalPanelsLoadMoreAndPullToRefresh() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("from", "gamec")).setup();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        MainActivityTest.waitForText(screen, "Word Grid");
        // The panels below the first screen fill as they scroll into view.
        assertNull(findText(screen, "Others are playing"));
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.main_scroll_view);
        waitFor("the bottom panels", () -> {
            scroll.scrollBy(0, 150);
            return findText(screen, "Right now") != null;
        });
        List<String> texts = texts(screen);
        for (String text : new String[] { "Daily picks", "Hot games", "What everyone is playing", "Bubble Pop",
                "Fresh releases", "Space War", "Categories", "Action", "Casual", "Others are playing",
                "Off-road rally across six countries. Needs its HD data pack." }) {
            assertTrue(text, texts.contains(text));
        }
        assertTrue(((ViewGroup) activity.findViewById(R.id.feature_viewpager)).getChildCount() > 0);

        // "More" under the hot games fetches page 2; a short page hides it.
        View more = activity.findViewById(R.id.add_more_layout);
        more.performClick();
        // Farm Town stands in the daily picks too: page 2 adds a second one.
        waitFor("page 2", () -> java.util.Collections.frequency(texts(screen), "Farm Town") == 2);
        waitFor("More hidden", () -> !more.isShown());
        List<Map<String, String>> pages = StubServer.queries("/portal/feature.html");
        assertEquals(1, pages.size());
        assertEquals("2", pages.get(0).get("page"));
        assertEquals("featured-games.hot", pages.get(0).get("colmid"));

        // the others-playing "More" opens their screen, the categories' "More" the category tab
        ViewGroup panels = (ViewGroup) activity.findViewById(R.id.main_container);
        panels.getChildAt(panels.getChildCount() - 1).findViewById(R.id.header_more).performClick();
        assertEquals(HotAndOthersPlayingGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity()
                .getComponent().getClassName());
        panels.getChildAt(panels.getChildCount() - 2).findViewById(R.id.header_more).performClick();
        assertTrue(activity.mCurrentFragment instanceof CategoryFragment2);
        activity.findViewById(R.id.btn_tab_home).performClick();

        // A pull soon after the last request only pretends to refresh ...
        scroll.scrollTo(0, 0);
        pull(scroll);
        waitFor("the pretend refresh", () -> activity.getString(R.string.update_latest)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, StubServer.queries("/portal/index.html").size());
        // ... after leaving the screen a pull asks the server again, with the version shown.
        View first = panels.getChildAt(0);
        controller.pause().resume();
        pull(scroll);
        waitFor("the second request", () -> StubServer.queries("/portal/index.html").size() == 2);
        assertEquals("", StubServer.queries("/portal/index.html").get(0).get("ver"));
        assertTrue(StubServer.queries("/portal/index.html").get(1).get("ver").length() > 0);
        MainActivityTest.waitForText(screen, "Word Grid");
        // The version is unchanged (304): the panels and the loaded page 2 stay.
        long until = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > until);
        assertSame(first, panels.getChildAt(0));
        assertEquals(2, java.util.Collections.frequency(texts(screen), "Farm Town"));

        // A fling of the "Fresh releases" row to its end brings the icons of the tiles it stops on.
        HorizontalScrollView row = (HorizontalScrollView) activity.findViewById(R.id.category_best_game_app_view);
        ViewGroup tiles = (ViewGroup) row.getChildAt(0);
        ImageView lastIcon = (ImageView) tiles.getChildAt(tiles.getChildCount() - 1).findViewById(R.id.app_list_item_icon);
        Drawable placeholder = lastIcon.getDrawable();
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
        for (int x = 180; x >= 100; x -= 20) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 - x, MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 50, 0));
        for (int frame = 0; frame < 10; frame++) { // the fling moves the row once a display frame
            row.scrollBy(20, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(tiles.getWidth() - row.getWidth(), row.getScrollX());
        waitFor("the last tile's icon", () -> lastIcon.getDrawable() != placeholder);
    }
}
