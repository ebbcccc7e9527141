/*
 * Checks the screen with two pager tabs, others playing and hot games, listing games from the stub
 * server. A package installed up front must be absent from both lists. names() and list() find the
 * page's list by its left edge inside the pager and read its rows, skipping header and footer. The
 * test then scrolls to load more pages, switches tabs, opens a game's details and goes back to the
 * main screen.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.brivovia.gamecenter.model.App;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class HotAndOthersPlayingGamesActivityTest extends AppTestCase {

    /** The game names of the list on the pager's page; none while it has no list. */
    private static List<String> names(HotAndOthersPlayingGamesActivity activity, int page) {
        // The list is null until the page has a shown list, and the loop guard then yields an
        // empty list.
        List<String> names = new ArrayList<String>();
        ListView list = list(activity, page);
        for (int i = 0; list != null && i < MainActivityTest.rows(list); i++) {
            // Adapter positions start after the headers, so row i is read at headers + i.
            names.add(((App) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).getAppName());
        }
        return names;
    }

    private static ListView list(HotAndOthersPlayingGamesActivity activity, int page) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages are laid side by side, so page 1 of a 480-pixel pager has its left edge at
            // 480.
            if (pager.getChildAt(i).getLeft() == page * pager.getWidth()) {
                return MainActivityTest.shownList(pager.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void twoTabsWithoutInstalledGames() {
        // Turbo Drift becomes an installed package, which both tabs are expected to leave out.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.stubgames.turbodrift";
        shadowOf(BrivoViaApplication.getInstance().getPackageManager()).installPackage(installed);

        HotAndOthersPlayingGamesActivity activity = Robolectric.buildActivity(
                HotAndOthersPlayingGamesActivity.class).setup().get();
        waitFor("others playing", () -> names(activity, 0).size() > 0);
        assertTrue(names(activity, 0).contains("Rally Kings") && !names(activity, 0).contains("Turbo Drift"));
        // at the end of the list it asks again; the same page brings nothing new and ends the footer
        ListView others = list(activity, 0);
        // Selecting the last position reaches the end of the list, which triggers the next query.
        others.setSelection(others.getCount() - 1);
        waitFor("the footer to go", () -> StubServer.queries("/booster/otherplaying.html").size() >= 2
                && others.getFooterViewsCount() == 0);
        // The repeated page adds no duplicate names: the set and the list have equal sizes.
        assertEquals(new HashSet<String>(names(activity, 0)).size(), names(activity, 0).size());

        activity.findViewById(R.id.btnHotGame).performClick();
        // nine of the first ten are left, so page 2 follows at once
        waitFor("hot games", () -> StubServer.queries("/booster/hotgames.html").size() == 2
                && names(activity, 1).size() == 14);
        assertTrue(!names(activity, 1).contains("Turbo Drift"));
        assertEquals("Farm Town", names(activity, 1).get(0));

        ListView hot = list(activity, 1);
        // Position headers-count is the first game row.
        hot.performItemClick(null, hot.getHeaderViewsCount(), 0);
        Intent intent = shadowOf(BrivoViaApplication.getInstance()).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The details intent names its origin through the "from" extra.
        assertEquals("hotgames", intent.getStringExtra("from"));

        // back leads to the main screen
        activity.findViewById(R.id.actionbar_back_img).performClick();
        // Back goes through the application, so the started intent is read from it, not from the
        // activity.
        intent = shadowOf(BrivoViaApplication.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("booster", intent.getStringExtra("from"));
        assertTrue(activity.isFinishing());
    }
}
