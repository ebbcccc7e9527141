/*
 * Opens the details of Ninja Dash through a search, switches to the comments tab and checks its
 * first page and a second page loaded from the footer. An empty comment is refused with a toast. A
 * written comment is shown on top before the stub server receives it. A rating is sent once even
 * on a double tap, and a later tap is refused without another request.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.StoreTestCase;
import com.brivovia.gamecenter.model.Comment;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The comments tab of the app details: ratings, comments a page at a time, writing and rating. */
public class AppCommentFragmentTest extends StoreTestCase {

    static int comments(AppDetailsActivity details) {
        ListView list = (ListView) details.findViewById(R.id.app_comment_list);
        // The list carries header and footer views, so its adapter is a HeaderViewListAdapter;
        // counting the wrapped adapter counts only comment rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    static void waitForComments(final AppDetailsActivity details, final int count) {
        waitFor(count + " comments", new Callable<Boolean>() {
            public Boolean call() {
                // The list is checked for null first, because the comments tab's views may not
                // exist yet when polling starts.
                return details.findViewById(R.id.app_comment_list) != null && comments(details) == count;
            }
        });
    }

    static String text(AppDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void commentsAndRating() {
        final AppDetailsActivity details = openDetails(startMain(), "ninja", "Ninja Dash");
        details.findViewById(R.id.comment).performClick();
        waitForComments(details, 5);
        assertEquals("Average: 4.0", text(details, R.id.average_text));
        assertEquals("Ratings: 300", text(details, R.id.rates_text));
        ListView list = (ListView) details.findViewById(R.id.app_comment_list);
        // The footer's load-more row fetches the next page, taking the count from 5 to 6.
        list.findViewById(R.id.add_more_layout).performClick();
        waitForComments(details, 6);
        // After that page the footer is gone, so no further page can be asked for.
        assertEquals(0, list.getFooterViewsCount());

        // An empty comment is refused; a written one is sent and shown on top.
        details.findViewById(R.id.comment_btn).performClick();
        // The empty comment is refused at once with a toast, before anything reaches the server.
        assertEquals("please write comment!", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.comment_edit)).setText("Great game");
        details.findViewById(R.id.comment_btn).performClick();
        // The count is 7 right after the tap, so the comment is added locally at position 0 ahead
        // of the request.
        assertEquals(7, comments(details));
        assertEquals("Great game", ((Comment) list.getAdapter().getItem(0)).getMessage());
        waitFor("the comment sent", new Callable<Boolean>() {
            public Boolean call() {
                return StubServer.queries("/comment.html").size() == 1;
            }
        });
        Map<String, String> sent = StubServer.queries("/comment.html").get(0);
        // 1007 is the game id of Ninja Dash in the stub server's data.
        assertEquals("1007", sent.get("game_id"));
        assertEquals("Great game", sent.get("comment"));

        // A rating is sent once, even on a double tap; the count shown grows by one.
        ((RatingBar) details.findViewById(R.id.editor_choice_item_ratingbar)).setRating(4);
        details.findViewById(R.id.rate_btn).performClick();
        // Two taps in a row; the count shown must still rise only once, from 300 to 301.
        details.findViewById(R.id.rate_btn).performClick();
        waitFor("the rating taken", new Callable<Boolean>() {
            public Boolean call() {
                return "Ratings: 301".equals(text(details, R.id.rates_text));
            }
        });
        waitForToast("Thanks for rating");
        // A rating of 4 is sent as the score 4.0.
        assertEquals("4.0", StubServer.queries("/score.html").get(0).get("score"));
        details.findViewById(R.id.rate_btn).performClick();
        waitForToast("You have already rated this game");
        // The third tap gets the already-rated toast and sends nothing, so the score requests stay
        // at 1.
        assertEquals(1, StubServer.queries("/score.html").size());
    }
}
