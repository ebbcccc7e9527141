/*
 * Checks that a stat upload refused by the server keeps its spool file and that the next flush,
 * sent to the working host, posts the kept lines first and removes the spool. The API host is
 * swapped by reflection between the two flushes.
 */
package com.brivovia.gamecenter.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;

import stubserver.StubServer;

/** A stat upload that the server does not answer with 200 keeps its spool file for the next round. */
public class StatUploadFailureTest extends AppTestCase {

    /**
     * True if any body posted to the path contains the text.
     */
    static boolean received(String path, String text) {
        for (String body : StubServer.received(path)) {
            if (body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * mApiHost is private, so it is set by reflection on the application instance; later uploads
     * build their URL from it.
     */
    static void setApiHost(String host) throws Exception {
        Field field = BrivoViaApplication.class.getDeclaredField("mApiHost");
        field.setAccessible(true);
        field.set(BrivoViaApplication.getInstance(), host);
    }

    @Test
    public void failedUploadKeepsTheSpoolUntilTheServerAnswers200() throws Exception {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        final File spool = new File(app.getFilesDir(), ".stat5.sdi");
        // Under this prefix the server knows no path and answers 404.
        setApiHost(StubServer.baseUrl() + "/gone");
        app.addStat("first`1``", true);
        waitFor("the refused upload", new Callable<Boolean>() {
            public Boolean call() {
                return received("/gone/stat.html", "first`1``=1\n");
            }
        });
        // The refused lines stay in the spool and never reached the working path.
        assertTrue(spool.exists());
        assertFalse(received("/stat.html", "first`1``"));

        setApiHost(StubServer.baseUrl());
        // The next flush sends the kept spool first.
        app.addStat("second`2``", true);
        waitFor("the kept lines sent", new Callable<Boolean>() {
            public Boolean call() {
                // Success needs the first line at /stat.html and the spool file gone.
                return received("/stat.html", "first`1``=1\n") && !spool.exists();
            }
        });
    }
}
