/*
 * Checks the update and installed groups of the app manager on a device holding two catalogue
 * games. The test turns the network on, starts the download service and waits for the update
 * group. It checks the installed versions posted to the update endpoint, then goes through what's
 * new, ignore, update now, open, uninstall and details. Ignoring the client's own version stores
 * that version code in shared preferences under the app's package name. Reopening the app manager
 * shows the ignored update still left out.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.Map;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.DownloadTestCase;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The update and installed groups of the app manager. */
@Config(application = DownloadFragmentTest.DeviceApp.class)
public class DownloadFragmentTest extends DownloadTestCase {

    /** A device with two of the catalogue's games, one in an older version. */
    public static class DeviceApp extends BrivoViaApplication {
        @Override
        public void onCreate() {
            // Block Fall at version 100 is older than the catalogue's, so it should appear under
            // Update, while Hoop Shot appears only as installed.
            install(this, "com.stubgames.blockfall", "Block Fall", 100, null);
            install(this, "com.stubgames.hoopshot", "Hoop Shot", 110, null);
            super.onCreate();
        }
    }

    @Test
    public void updatesAndInstalledApps() throws Exception {
        setNetwork(true);
        startDownloadService();
        AppManagerActivity am = openAppManager(startMain());
        View screen = am.getWindow().getDecorView();
        ExpandableListView list = (ExpandableListView) am.findViewById(R.id.download_list);
        waitFor("the update group", () -> texts(screen).contains("Update (2)"));
        // the installed versions went to the server
        String posted = StubServer.received("/update.html").get(0);
        assertTrue(posted, posted.contains("{\"pkgName\":\"com.stubgames.blockfall\",\"versionCode\":100}"));
        tapRow(list, "Update (2)");
        // An update row shows the installed version and the offered one, separated by " | ".
        assertTrue(texts(screen).contains("v1.100 | v1.8.0"));
        // what's new: the game's details
        tapRow(list, "Block Fall");
        tap(screen, "What's new");
        Intent details = lastActivity();
        assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1002, details.getBundleExtra("breadcrumb").getInt("gameId"));
        // the update row's own name goes with it as the source
        Map<?, ?> statistics = (Map<?, ?>) details.getBundleExtra("breadcrumb").getSerializable("statistics");
        // The breadcrumb's statistics map names the update row's game as its primary source.
        assertEquals("Block Fall", statistics.get("primary"));
        // ignore this version of the client
        tapRow(list, "Brivovia Games");
        tap(screen, "Ignore");
        // Ignoring stores version code 2 under the app's package name and drops the update count
        // from 2 to 1.
        assertEquals(2, Prefs.getSharedPreferences().getInt(app().getPackageName(), 0));
        assertTrue(texts(screen).contains("Update (1)"));
        assertNull(findText(screen, "Brivovia Games"));
        // update now, on Wi-Fi at once
        near(screen, "Block Fall", Button.class).performClick();
        waitForState("com.stubgames.blockfall", 3);
        // The finished download moves from the update group to the downloaded group, leaving
        // Update at 0.
        waitFor("the downloaded group", () -> texts(screen).contains("Downloaded (1)") && texts(screen).contains("Update (0)"));
        // installed apps: open, uninstall, details
        tapRow(list, "Installed (2)");
        near(screen, "Hoop Shot", Button.class).performClick();
        // The installed row's button launches the package's launcher component registered at
        // install.
        assertEquals(new ComponentName("com.stubgames.hoopshot", "com.stubgames.hoopshot.Main"), lastActivity().getComponent());
        tapRow(list, "Hoop Shot");
        tap(screen, "Uninstall");
        Intent uninstall = lastActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Uninstall sends ACTION_DELETE with a package: URI naming the package.
        assertEquals("package:com.stubgames.hoopshot", uninstall.getDataString());
        tap(screen, "Detail");
        // The details activity is started asynchronously, so the test waits until one is pending
        // before reading it.
        waitFor("the details", () -> shadowOf(am).peekNextStartedActivity() != null);
        assertEquals(1011, lastActivity().getBundleExtra("breadcrumb").getInt("gameId"));
        // the ignored version is not offered again
        am.finish();
        // A fresh app manager reads the ignored version from preferences again, so the update
        // group stays at 1.
        View again = openAppManager(startMain()).getWindow().getDecorView();
        waitFor("the update group", () -> texts(again).contains("Update (1)"));
    }
}
