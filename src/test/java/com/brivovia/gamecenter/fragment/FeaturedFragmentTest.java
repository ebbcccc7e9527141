/*
 * Checks the featured tab and one collection's detail page. The All list comes first: its request
 * uses type merge, and its five collections form a short page. The list therefore asks for page 2
 * of type All and then drops its loading footer. Switching to Hot shows a separate list of two
 * rows, and tapping the second one records an intent with colmid 102 and type hot. The test builds
 * the collection activity from that intent. The activity requests the same colmid and lists seven
 * games, and the first game's tap carries game id 1013.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.MainActivityTest;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class FeaturedFragmentTest extends AppTestCase {

    @Test
    public void collectionsAndCollectionDetail() {
        MainActivity main = MainActivityTest.startMain();
        main.findViewById(R.id.btn_tab_featured).performClick();
        View screen = main.getWindow().getDecorView();
        // All shows first; five collections, a short page: page 2 is asked at once and ends it
        MainActivityTest.waitForText(screen, "No network needed");
        assertTrue(texts(screen).containsAll(Arrays.asList("Hot right now", "What everyone is playing", "6 Games",
                "Play offline", "5 Games")));
        ListView all = MainActivityTest.shownList(screen);
        // The footer disappearing and a second recorded request together show that All's paging
        // has ended.
        waitFor("the end of All", () -> all.getFooterViewsCount() == 0
                && StubServer.queries("/quality/feature.html").size() == 2);
        List<Map<String, String>> asked = StubServer.queries("/quality/feature.html");
        assertEquals("merge", asked.get(0).get("type"));
        assertEquals("All", asked.get(1).get("type"));
        assertEquals("2", asked.get(1).get("page"));

        main.findViewById(R.id.radio_hot).performClick();
        // Hot has its own ListView, so the wait needs a list other than All, with an adapter and
        // two rows.
        waitFor("the Hot list", () -> MainActivityTest.shownList(screen) != all
                && MainActivityTest.shownList(screen).getAdapter() != null
                && MainActivityTest.rows(MainActivityTest.shownList(screen)) == 2);
        ListView hot = MainActivityTest.shownList(screen);
        // The header count plus 1 selects the second collection row.
        hot.performItemClick(null, hot.getHeaderViewsCount() + 1, 0);
        Intent intent = shadowOf(BrivoViaApplication.getInstance()).getNextStartedActivity();
        assertEquals("102", intent.getStringExtra("colmid"));
        assertEquals("hot", intent.getStringExtra("type"));

        // the collection: its header, then its seven games
        View detail = Robolectric.buildActivity(FeatureDetailsActivity.class, intent).setup().get()
                .getWindow().getDecorView();
        MainActivityTest.waitForText(detail, "New this week");
        assertTrue(texts(detail).containsAll(Arrays.asList("Fresh releases", "Space War", "Turbo Drift")));
        assertEquals("102", StubServer.queries("/quality/featuredetail.html").get(0).get("colmid"));
        ListView games = MainActivityTest.shownList(detail);
        // All seven games are in once the footer is gone and the row count reaches 7.
        waitFor("the seven games", () -> games.getFooterViewsCount() == 0 && MainActivityTest.rows(games) == 7);
        games.performItemClick(null, games.getHeaderViewsCount(), 0);
        assertEquals(1013, shadowOf(BrivoViaApplication.getInstance()).getNextStartedActivity()
                .getBundleExtra("breadcrumb").getInt("gameId"));
    }
}
