package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;

import org.junit.Test;

import stubserver.StubServer;

/**
 * How the per-category interest scores change with use: each event adds the server's score for it
 * (from /portal/behaviordef.html), within the server's bounds; racing, action, shooting and arcade
 * rank with the server's multiplier; the top category becomes the tags value.
 */
public class RecommSysHelperTest extends AppTestCase {

    static String score(String category) {
        SharedPreferences scores = BrivoViaApplication.getInstance().getSharedPreferences("Recomm_category_score", 0);
        return scores.getString(category, "").split("_")[0];
    }

    @Test
    public void scoresFollowUseAndTheTopCategoryBecomesTheTags() {
        RecommSysHelper.init();
        assertEquals("", StubServer.queries("/portal/behaviordef.html").get(0).get("ver"));
        // Downloading counts 5, entering the details 1.
        RecommSysHelper.putCategoryScore("Puzzle", RecommSysHelper.SCORE_APP_DOWNLOAD);
        RecommSysHelper.putCategoryScore("Puzzle", RecommSysHelper.SOCRE_APP_DETAIL_ENTER);
        RecommSysHelper.putCategoryScore("Sports", RecommSysHelper.SCORE_APP_DETAIL_EXIT);
        assertEquals("6.0", score("puzzle"));
        assertEquals("0.5", score("sports"));
        RecommSysHelper.createMaxResult();
        assertEquals("puzzle", Util.getRecomSystemStr());

        // Action is a special category: its 5 ranks as 10, above puzzle's 6.
        RecommSysHelper.putCategoryScore("Action", RecommSysHelper.SCORE_APP_DOWNLOAD);
        RecommSysHelper.createMaxResult();
        assertEquals("5.0", score("action"));
        assertEquals("action", Util.getRecomSystemStr());

        // Scores stay within the server's bounds (0 to 100).
        RecommSysHelper.putCategoryScore("Sports", 500f);
        RecommSysHelper.putCategoryScore("Puzzle", -20f);
        assertEquals("100.0", score("sports"));
        assertEquals("0.0", score("puzzle"));
        RecommSysHelper.createMaxResult();
        assertEquals("sports", Util.getRecomSystemStr());

        // An event the server gives no score for changes nothing.
        RecommSysHelper.putCategoryScore("Sports", "score_unknown_event");
        assertTrue(score("sports").equals("100.0"));
    }
}
