package com.brivovia.gamecenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import stubserver.StubServer;

/** Stats: lines buffered by BrivoViaApplication.addStat*, spooled and posted by StatService. */
public class StatServiceTest extends AppTestCase {

    /** Everything /stat.html received so far, one body after the other. */
    static String sent() {
        StringBuilder sb = new StringBuilder();
        for (String body : StubServer.received("/stat.html")) {
            sb.append(body);
        }
        return sb.toString();
    }

    @Test
    public void statLinesArePostedOneLineEachAndTheSpoolRemoved() {
        final BrivoViaApplication app = BrivoViaApplication.getInstance();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("primary", "a");
        data.put("secondary", "s");
        app.addStat("click", data);
        app.addStat("open", "1", "2", "3");
        app.addStatOnlyAction("startup");
        app.addStat("flushed`x``", true);
        waitFor("the stats", new Callable<Boolean>() {
            public Boolean call() {
                // The first start also records "activate```<density>".
                return sent().contains("flushed`x``=1\n") && sent().contains("activate```");
            }
        });
        String sent = sent();
        // Missing fields stay empty, so every line has four backtick-separated fields.
        for (String line : new String[] { "click`a``s", "open`1`2`3", "startup```" }) {
            assertTrue(sent, sent.contains(line + "=1\n"));
        }
        List<String> bodies = StubServer.received("/stat.html");
        List<Map<String, String>> queries = StubServer.queries("/stat.html");
        for (int i = 0; i < bodies.size(); i++) {
            // pv counts the lines of its body.
            assertEquals(String.valueOf(bodies.get(i).split("\n").length), queries.get(i).get("pv"));
            assertEquals("pro", queries.get(i).get("app_form"));
        }
        final File spool = new File(app.getFilesDir(), ".stat5.sdi");
        waitFor("the sent spool removed", new Callable<Boolean>() {
            public Boolean call() {
                return !spool.exists();
            }
        });
        assertFalse(new File(app.getFilesDir(), ".stat5").length() > 0);

        // Eleven uploads in a row, more than the shared client has connections, all arrive.
        for (int i = 0; i < 11; i++) {
            final String line = "n`" + i + "``";
            app.addStat(line, true);
            waitFor("upload " + i, new Callable<Boolean>() {
                public Boolean call() {
                    return sent().contains(line + "=1\n") && !spool.exists();
                }
            });
        }
    }
}
