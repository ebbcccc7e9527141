package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.model.SearchHotkeys;
import com.brivovia.gpndbooster.R;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

/** Search, from the action bar's search button on the home screen. */
public class SearchActivityTest extends StoreTestCase {

    /** Waits until the shown history rows are the given ones, in order. */
    static void waitForHistory(final SearchActivity search, final String rows) {
        waitFor("the history rows " + rows, new Callable<Boolean>() {
            public Boolean call() {
                return rows.equals(texts(search.findViewById(R.id.search_history_lv)).toString());
            }
        });
    }

    @Test
    public void searchFromTheActionBar() throws Exception {
        final MainActivity main = startMain();
        waitFor("the hot keywords stored", new Callable<Boolean>() {
            public Boolean call() {
                return Prefs.getObject(main, "pre_key_search_hotkeys") != null;
            }
        });
        main.findViewById(R.id.actionbar_home_search).performClick();
        final SearchActivity search = next(main, SearchActivity.class);
        final View screen = search.getWindow().getDecorView();

        // An empty box: the hot keywords, no history yet.
        assertEquals(5, ((GridView) search.findViewById(R.id.search_keyword_gv)).getCount());
        assertNotNull(findText(screen, "sky runner"));
        assertEquals(View.GONE, search.findViewById(R.id.search_history_view).getVisibility());

        // Typing asks for smart tips; the keyword goes out URL-encoded twice.
        searchBox(search).getSearchSrcText().setText("sky r");
        waitFor("the smart tips", new Callable<Boolean>() {
            public Boolean call() {
                return search.findViewById(R.id.smarttips_view).isShown()
                        && search.findViewById(R.id.search_progressbar).getVisibility() != View.VISIBLE;
            }
        });
        assertTrue(StubServer.received("/search/smarttips.html").get(0).startsWith("keyword=sky%2Br&"));
        assertNotNull(findText(search.findViewById(R.id.search_tip_app), "Sky Runner"));
        assertNotNull(findText(search.findViewById(R.id.search_tip_list), "Sky Runner"));

        submit(search, "ninja");
        assertNotNull(findText(screen, "1 results"));
        assertNotNull(findText(search.findViewById(R.id.pull_listview), "Ninja Dash"));

        // A search pressed right after typing, while the tips are asked for, shows its results.
        pause();
        searchBox(search).getSearchSrcText().setText("ninja");
        search.findViewById(R.id.search_go_btn).performClick();
        waitForResults(search);
        assertNotNull(findText(search.findViewById(R.id.pull_listview), "Ninja Dash"));

        submit(search, "zzz");
        assertNotNull(findText(screen, "Sorry,zzz was not found."));
        assertNotNull(findText(screen, "Hot games"));
        assertTrue(((ListView) search.findViewById(R.id.pull_listview)).getAdapter().getCount() > 3);

        // Emptying the box brings back the keywords and the history, newest first; a search
        // from the history moves it to the top.
        pause();
        searchBox(search).getSearchSrcText().setText("");
        assertEquals(View.VISIBLE, search.findViewById(R.id.keyword_view).getVisibility());
        waitForHistory(search, "[zzz, ninja]");
        pause();
        tapRow(search, R.id.search_history_lv, "ninja");
        waitForResults(search);
        assertEquals("ninja", searchBox(search).getQuery().toString());

        // Submitting an empty box searches its hint, one of the hot keywords.
        pause();
        searchBox(search).getSearchSrcText().setText("");
        String hint = searchBox(search).getSearchSrcText().getHint().toString();
        pause();
        search.findViewById(R.id.search_go_btn).performClick();
        waitForResults(search);
        List<Map<String, String>> sent = StubServer.queries("/search/search_rand.html");
        assertEquals(hint, sent.get(sent.size() - 1).get("keyword"));

        pause();
        searchBox(search).getSearchSrcText().setText("");
        waitForHistory(search, "[" + hint + ", ninja, zzz]");
        search.findViewById(R.id.search_history_delete_view).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.search_history_view).getVisibility());
        assertTrue(Prefs.getSearchHistory(search).isEmpty());

        // Ten hot keywords, stored as a reply is stored: the grid shows three rows, and half a
        // row's scroll brings in the fourth.
        Prefs.storeObject(main, "pre_key_search_hotkeys", SearchHotkeys.parse(new JSONObject(
                "{\"status\":200,\"data\":[\"w1\",\"w2\",\"w3\",\"w4\",\"w5\",\"w6\",\"w7\",\"w8\",\"w9\",\"w10\"]}")));
        main.findViewById(R.id.actionbar_home_search).performClick();
        final GridView keywords = (GridView) next(main, SearchActivity.class).findViewById(R.id.search_keyword_gv);
        assertEquals(10, keywords.getCount());
        assertNotNull(findText(keywords, "w9"));
        keywords.scrollListBy((int) (18 * keywords.getResources().getDisplayMetrics().density));
        waitFor("the fourth row", new Callable<Boolean>() {
            public Boolean call() {
                return findText(keywords, "w10") != null;
            }
        });
        assertNotNull(findText(keywords, "w1"));
    }
}
