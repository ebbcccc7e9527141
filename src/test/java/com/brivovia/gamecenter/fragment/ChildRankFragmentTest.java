/*
 * Serves the app from its own HTTP server on the test port. The server answers the ranking path
 * from a queue of bodies and records each query string. All other paths get a 404. The first three
 * answers are a status 500 twice, then HTML that is not JSON, and each must leave the rank tab's
 * list showing the no-network panel. Refresh asks again each time. The fourth answer holds a
 * single game, and that short page brings a request for page 2. The empty answer to page 2 ends
 * the list with one row and the panel hidden.
 */
package com.brivovia.gamecenter.fragment;

import static com.brivovia.gamecenter.AppTestCase.waitFor;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.MainActivityTest;
import com.brivovia.gpndbooster.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Against a server whose ranking answers go wrong (status 500, no JSON), the list shows the
 * no-network panel, and its Refresh asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildRankFragmentTest {

    /** What /order/rand.html answers, in turn; the last answer stays. */
    private static final LinkedList<String> ANSWERS = new LinkedList<String>(Arrays.asList(
            "{\"status\":500}", "{\"status\":500}", "<html>busy</html>",
            "{\"status\":200,\"page\":1,\"ver\":\"v1\",\"data\":[{\"appid\":\"com.stubgames.wordgrid\","
                    + "\"name\":\"Word Grid\",\"gameId\":1008}]}",
            "{\"status\":200,\"page\":2,\"ver\":\"v1\",\"data\":[]}"));
    /**
     * Server handler threads add to this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private static final List<String> ASKED = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startFaultyServer() throws IOException {
        // The second argument is the socket backlog of 16 pending connections.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                AppTestCase.PORT), 16);
        server.createContext("/", ex -> {
            byte[] body = new byte[0];
            if (ex.getRequestURI().getPath().equals("/order/rand.html")) {
                ASKED.add(ex.getRequestURI().getQuery());
                synchronized (ANSWERS) {
                    // The first answer is removed only while more than one remains, so after the
                    // fifth request the empty page-2 answer repeats for any later request.
                    body = (ANSWERS.size() > 1 ? ANSWERS.removeFirst() : ANSWERS.getFirst())
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            // A length of -1 tells HttpServer to send no body, which is how unknown paths get an
            // empty 404.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    private static View topTab(MainActivity main) {
        // Returns the view of the rank tab's current child fragment, or null while that child does
        // not exist yet.
        BaseFragment child = ((RankFragment) main.mCurrentFragment).mCurrentFragment;
        return child == null ? null : child.getView();
    }

    /**
     * The first answer comes from opening the tab, so only later answers need a Refresh tap. The
     * wait then needs exactly that many requests and the panel shown.
     */
    private static void refreshUntilPanel(MainActivity main, int asked) {
        if (asked > 1) {
            topTab(main).findViewById(R.id.no_network_refresh).performClick();
        }
        waitFor("the no-network panel after answer " + asked, () -> ASKED.size() == asked
                && topTab(main) != null && topTab(main).findViewById(R.id.no_network_layout).isShown());
    }

    @Test
    public void badAnswersShowTheNoNetworkPanel() {
        MainActivity main = MainActivityTest.startMain();
        main.findViewById(R.id.btn_tab_rank).performClick();
        refreshUntilPanel(main, 1);
        // The first request asks for type=merge, and the first Refresh asks again for page=1.
        assertTrue(ASKED.get(0).contains("type=merge"));
        refreshUntilPanel(main, 2);
        assertTrue(ASKED.get(1).contains("page=1"));
        refreshUntilPanel(main, 3);

        // a good answer fills the list; its short page brings page 2, which ends it
        topTab(main).findViewById(R.id.no_network_refresh).performClick();
        ListView list = (ListView) topTab(main).findViewById(R.id.pull_listview);
        // Five requests in all: three bad answers, page 1, then page 2, whose empty answer removes
        // the footer.
        waitFor("the list", () -> ASKED.size() == 5 && list.getFooterViewsCount() == 0
                && MainActivityTest.rows(list) == 1);
        assertTrue(!topTab(main).findViewById(R.id.no_network_layout).isShown());
        assertTrue(ASKED.get(4).contains("page=2"));
        assertTrue(AppTestCase.findText(topTab(main), "Word Grid") != null);
    }
}
