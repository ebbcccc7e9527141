/*
 * Runs a fast download from a web page end to end. The local HTTP server service answers a
 * download request with ok and hands off to the app manager screen. The pending-download service
 * then starts the task, whose progress the server's tasks endpoint reports. The stub server's file
 * rate is throttled so the download is still running for these checks, then lifted so it can
 * finish.
 */
package com.brivovia.gamecenter.fastdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.net.URL;
import java.util.Scanner;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.DownloadTestCase;
import com.brivovia.gamecenter.service.CheckPendingDownloadTaskService;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class HttpServerServiceTest extends DownloadTestCase {

    private static String get(String url) throws Exception {
        // The \A delimiter makes the scanner return the whole body as one token.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void fastDownloadFromAWebPage() throws Exception {
        setNetwork(true);
        startDownloadService();
        // the app starts the local server two seconds after its start
        runStartedService(HttpServerService.class);
        // At 40 * 1024 bytes per second the download lasts long enough for the list and /tasks
        // checks.
        StubServer.setFileRate(40 * 1024);
        assertEquals("{\"result\":\"ok\"}", get("http://127.0.0.1:18094/download?id=1008"));
        Intent handoff = shadowOf(app()).getNextStartedActivity();
        assertTrue(handoff.getBooleanExtra("from_fastdownload", false));
        View screen = Robolectric.buildActivity(AppManagerActivity.class, handoff).setup().get().getWindow().getDecorView();
        runStartedService(CheckPendingDownloadTaskService.class);
        waitFor("the download in the list", () -> texts(screen).contains("Downloading (1)") && findText(screen, "Word Grid") != null);
        // The game id from the download request, 1008, is passed on in the first downloadinfo
        // query.
        assertEquals("1008", StubServer.queries("/downloadinfo.html").get(0).get("gameId"));
        // the page can follow the download
        assertTrue(get("http://127.0.0.1:18094/tasks").contains("\"com.stubgames.wordgrid_420\":{\"progress\""));
        StubServer.setFileRate(0);
        // With the rate limit lifted, the task is awaited until its state reads 3.
        waitForState("com.stubgames.wordgrid", 3);
    }
}
