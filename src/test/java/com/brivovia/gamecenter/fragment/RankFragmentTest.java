/*
 * Drives the rank tab of the main screen through its Top, Weekly and New lists, which are filled
 * from one answer of /order/rand.html of type "merge". The shows helper is the polling condition:
 * the list on screen must have the given number of rows and the given first game. The Top list is
 * paged by selecting its last row until 15 rows show and the footer is gone. The recorded queries
 * then prove that pages 2 and 3 were requested with a version. Switching to the other two tabs
 * must add no request beyond those three.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.MainActivityTest;
import com.brivovia.gamecenter.model.App;
import com.brivovia.gpndbooster.R;

import org.junit.Test;

import stubserver.StubServer;

public class RankFragmentTest extends AppTestCase {

    /**
     * Returns false instead of throwing while no list is shown yet, so it can be polled; the first
     * game sits at the index just after any header views.
     */
    private static boolean shows(View screen, int rows, String first) {
        ListView list = MainActivityTest.shownList(screen);
        return list != null && MainActivityTest.rows(list) == rows
                && first.equals(((App) list.getAdapter().getItem(list.getHeaderViewsCount())).getAppName());
    }

    @Test
    public void newTopAndWeeklyLists() {
        MainActivity main = MainActivityTest.startMain();
        main.findViewById(R.id.btn_tab_rank).performClick();
        View screen = main.getWindow().getDecorView();
        // Top shows first: the most downloaded first, page 1 from the merged answer
        waitFor("the Top list", () -> shows(screen, 10, "Farm Town"));
        assertEquals("merge", StubServer.queries("/order/rand.html").get(0).get("type"));

        // 15 games: page 2 brings the last five, the empty page 3 ends the paging
        ListView top = MainActivityTest.shownList(screen);
        waitFor("15 rows", () -> {
            // Selecting the last row is what asks for the next page, and it is repeated on each
            // poll so every new page is reached; no footer left marks that the empty page 3 ended
            // the paging.
            top.setSelection(top.getAdapter().getCount() - 1);
            return MainActivityTest.rows(top) == 15 && top.getFooterViewsCount() == 0;
        });
        List<String> pages = new ArrayList<String>();
        for (Map<String, String> q : StubServer.queries("/order/rand.html")) {
            if ("Top".equals(q.get("type"))) {
                pages.add(q.get("page"));
                assertTrue(q.get("ver").length() > 0);
            }
        }
        assertEquals("[2, 3]", pages.toString());

        // the other two tabs show their part of the merged answer
        main.findViewById(R.id.radio_weekly).performClick();
        waitFor("the Weekly list", () -> shows(screen, 10, "Turbo Drift"));
        main.findViewById(R.id.radio_new).performClick();
        waitFor("the New list", () -> shows(screen, 10, "Space War"));
        // Three requests: the merged one plus Top's pages 2 and 3; the Weekly and New tabs reuse
        // the merged answer.
        assertEquals(3, StubServer.queries("/order/rand.html").size());

        ListView list = MainActivityTest.shownList(screen);
        // Clicking at the header count hits the first data row; its game id must arrive as 1013 in
        // the "breadcrumb" bundle of the started activity.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(1013, shadowOf(BrivoViaApplication.getInstance()).getNextStartedActivity()
                .getBundleExtra("breadcrumb").getInt("gameId"));
    }
}
