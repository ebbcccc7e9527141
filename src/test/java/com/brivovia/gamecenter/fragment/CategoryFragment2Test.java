/*
 * Checks the category tab's grid and the category detail lists it opens. A grid tap only records
 * an intent, so the test builds the detail activity from that intent itself. It then reads the
 * stub server's recorded queries, filtered by list type, to check paging: page 1 of size 10
 * returns three games, which makes the list ask for page 2 at once. The empty page 2 removes the
 * loading footer. Switching to the New list repeats the paging and orders games newest first. The
 * first row's tap carries game id 1013 in the breadcrumb bundle.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.CategoryDetailActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.MainActivityTest;
import com.brivovia.gamecenter.model.Category;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class CategoryFragment2Test extends AppTestCase {

    /**
     * Returns the recorded category-detail queries whose type parameter equals the given type, in
     * the order they arrived.
     */
    private static List<Map<String, String>> pages(String type) {
        List<Map<String, String>> pages = StubServer.queries("/cg/categorydetail.html");
        pages.removeIf(q -> !type.equals(q.get("type")));
        return pages;
    }

    @Test
    public void categoryGridOpensTopAndNewLists() {
        MainActivity main = MainActivityTest.startMain();
        main.findViewById(R.id.btn_tab_category).performClick();
        View screen = main.getWindow().getDecorView();
        MainActivityTest.waitForText(screen, "Castle Guard");
        assertTrue(texts(screen).containsAll(Arrays.asList("Action", "Sky Runner", "Ninja Dash", "Strategy")));
        GridView grid = (GridView) main.findViewById(R.id.category_grid);
        // six categories and two must-play collections
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("Action", ((Category) grid.getAdapter().getItem(0)).getTitle());
        // Tapping grid position 0, the Action category, is expected to start an activity whose
        // catkey extra is "cg.Action".
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(BrivoViaApplication.getInstance()).getNextStartedActivity();
        assertEquals("cg.Action", intent.getStringExtra("catkey"));

        // Robolectric only records started activities, so the detail activity is built from the
        // captured intent.
        Activity detail = Robolectric.buildActivity(CategoryDetailActivity.class, intent).setup().get();
        View detailScreen = detail.getWindow().getDecorView();
        MainActivityTest.waitForText(detailScreen, "Space War");
        // Three games: the short first page asks for page 2 at once, whose empty answer ends it.
        waitFor("the end of the list", () -> pages("top").size() == 2
                && MainActivityTest.shownList(detailScreen).getFooterViewsCount() == 0);
        // Paging starts at page 1 with a page size of 10, and the category key travels as catekey.
        assertEquals("1", pages("top").get(0).get("page"));
        assertEquals("2", pages("top").get(1).get("page"));
        assertEquals("10", pages("top").get(0).get("pagesize"));
        assertEquals("cg.Action", pages("top").get(0).get("catekey"));
        // The three rows are the whole list, since page 2 added none.
        assertEquals(3, MainActivityTest.rows(MainActivityTest.shownList(detailScreen)));

        // New: newest first, Space War came out today
        detail.findViewById(R.id.radio_new).performClick();
        waitFor("the New list", () -> {
            List<String> texts = texts(detailScreen);
            // Newest first is checked by Space War's text appearing before Sky Runner's on screen.
            return pages("new").size() == 2 && texts.indexOf("Space War") >= 0
                    && texts.indexOf("Space War") < texts.indexOf("Sky Runner");
        });
        ListView list = MainActivityTest.shownList(detailScreen);
        // Header views come first in a ListView, so adding the header count selects the first game
        // row.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        intent = shadowOf(BrivoViaApplication.getInstance()).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1013, intent.getBundleExtra("breadcrumb").getInt("gameId"));
    }
}
