package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.io.File;

import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gpndbooster.R;

import org.junit.Test;

import stubserver.StubServer;

public class AppManagerActivityTest extends DownloadTestCase {

    @Test
    public void downloadGroupsAndTheirRows() throws Exception {
        setNetwork(true);
        DownloadService service = startDownloadService().get();
        String sky = "com.stubgames.skyrunner";
        String turbo = "com.stubgames.turbodrift";
        download(service, "Sky Runner", sky, 231);
        waitForState(sky, 3);
        // The notices' click intents take uptime as their request code: the next one must not
        // share the finished download's, or it rewrites that intent's extras.
        waitFor("the finished download's notice", () -> notifications().contains("Sky Runner: Download succeed, click to install."));
        idle();
        StubServer.setFileRate(40 * 1024);
        download(service, "Turbo Drift", turbo, 302);
        waitForBytes(turbo);
        service.pauseDownloadTask(turbo, 302);
        StubServer.setFileRate(0);
        Thread.sleep(1200);

        // from the notification of the finished download
        Notification done = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        AppManagerActivity am = openAppManager(shadowOf(done.contentIntent).getSavedIntent());
        View screen = am.getWindow().getDecorView();
        ExpandableListView list = (ExpandableListView) am.findViewById(R.id.download_list);
        waitFor("the groups", () -> texts(screen).contains("Downloading (1)"));
        // the downloaded group opens first: it holds a download not installed yet
        assertTrue(list.isGroupExpanded(1));
        assertTrue(findText(screen, "Sky Runner") != null);
        // one group open at a time
        tapRow(list, "Downloading (1)");
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        // resume from the row, on Wi-Fi at once
        tap(screen, "Resume");
        waitForState(turbo, 3);
        waitFor("the downloaded group", () -> texts(screen).contains("Downloaded (2)"));
        assertTrue(list.isGroupExpanded(1));
        assertEquals("Install", text(near(screen, "Turbo Drift", Button.class)));
        // the row's pad deletes the download and its file
        File file = new File(record(sky).appDestPath);
        tapRow(list, "Sky Runner");
        tap(screen, "Delete");
        assertNull(record(sky));
        assertFalse(file.exists());
        assertTrue(texts(screen).contains("Downloaded (1)"));
        assertNull(findText(screen, "Sky Runner"));
        // an empty downloading group links to hot games, and so does the bottom button
        tapRow(list, "Downloading (0)");
        tap(screen, "No downloads yet. Get hot games");
        assertEquals("featured-games.downloading", lastActivity().getStringExtra("colmid"));
        tap(screen, "More hot games");
        Intent more = lastActivity();
        assertEquals(FeatureDetailsActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("featured-games.filemanager.morehotgames", more.getStringExtra("colmid"));
    }
}
