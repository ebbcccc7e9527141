/*
 * Checks Util's static helpers against the plain Robolectric application, with no app test
 * harness. The detail openers are checked for the started component and the extra keys each screen
 * reads. openMarketUrl is checked for its return value with and without an activity that handles
 * market URIs. createDirectDownloadIntent is sent as a broadcast and followed through to the push
 * service it starts. getFileSizeStr is checked for its output at byte, KB, MB and GB sizes.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.CategoryDetailActivity;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.service.NotificationsPushService;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent nextStarted() {
        // Pops started activities in the order they were started, and returns null once none are
        // left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void detailIntentsCarryTheKeysTheirScreensRead() {
        HashMap<String, String> stats = new HashMap<String, String>();
        stats.put("primary", "home");

        // The app detail wraps the game id and the statistics map in a "breadcrumb" bundle,
        // whereas the featured detail below puts its extras on the intent itself.
        Util.openAppDetail(app, 42, stats);
        Intent intent = nextStarted();
        assertEquals(AppDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // started from the application context, so it needs a task of its own
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Bundle breadcrumb = intent.getBundleExtra("breadcrumb");
        assertEquals(42, breadcrumb.getInt("gameId"));
        assertEquals(stats, breadcrumb.getSerializable("statistics"));

        Util.openFeaturedDetail(app, "col7", stats);
        intent = nextStarted();
        assertEquals(FeatureDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("col7", intent.getStringExtra("colmid"));
        assertEquals(stats, intent.getSerializableExtra("statistics"));

        // A null statistics map is accepted here, and only the category key is checked.
        Util.openCategoryDetail(app, "puzzle", null);
        intent = nextStarted();
        assertEquals(CategoryDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("puzzle", intent.getStringExtra("catkey"));
    }

    @Test
    public void marketUrlTakesABarePackageOrAMarketUrlAndFailsWithoutAHandler() {
        ShadowApplication shadowApp = shadowOf(app);
        // With activity checking on, starting an intent that no activity resolves throws in
        // Robolectric, so openMarketUrl reports false and nothing is recorded as started.
        shadowApp.checkActivities(true);
        assertFalse(Util.openMarketUrl(app, "com.stubgames.blockfall", "client_upgrade"));
        assertNull(nextStarted());

        // VIEW plus DEFAULT plus the market scheme is what a market: URI intent must match for the
        // registered store activity to resolve it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.market", "com.market.Store"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.market", "com.market.Store"), filter);

        assertTrue(Util.openMarketUrl(app, "com.stubgames.blockfall", "client_upgrade"));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.stubgames.blockfall", intent.getDataString());

        // A value that is already a market URI passes through unchanged, and a null second
        // argument is accepted.
        assertTrue(Util.openMarketUrl(app, "market://search?q=pub:Stub", null));
        assertEquals("market://search?q=pub:Stub", nextStarted().getDataString());
    }

    @Test
    public void directDownloadIntentReachesThePushServiceWithTheExtrasItReads() {
        // The assertions below expect 31 as notifycode, 2 as notifytype and "Racing" as category,
        // with hasdpk and fromgcm both 1.
        NotificationsInfo info = new NotificationsInfo(31, 2, "Rally Kings", "New season", 0, "market://details?id=com.stubgames.turbodrift",
                0, 0, 0, "", "", 1, 0, "", "", "", 1, 1, "Racing");
        Intent intent = Util.createDirectDownloadIntent(app, 1003, info);
        // notifyid is added by the caller, not by createDirectDownloadIntent, and the service
        // still has to receive it.
        intent.putExtra("notifyid", 5);

        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so the receiver runs only when the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        // Other services may also have been started, so they are skipped until the one with the
        // app-download action.
        while (service != null && !NotificationsPushService.NOTIFICATION_APP_DOWNLOAD.equals(service.getAction())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(NotificationsPushService.class.getName(), service.getComponent().getClassName());
        assertEquals(1003, service.getIntExtra("gameId", 0));
        assertEquals(1, service.getIntExtra("hasdpk", 0));
        assertEquals(1, service.getIntExtra("fromgcm", 0));
        assertEquals(2, service.getIntExtra("notifytype", 0));
        assertEquals(31, service.getIntExtra("notifycode", 0));
        assertEquals(5, service.getIntExtra("notifyid", 0));
        assertEquals("Racing", service.getStringExtra("category"));
    }

    @Test
    public void fileSizesReadAsTheDetailAndNpkDialogsShowThem() {
        assertEquals("512B", Util.getFileSizeStr(512));
        // Sizes of 1024 bytes or more step up a unit: 1536 / 1024 = 1.5 KB.
        assertEquals("1.5KB", Util.getFileSizeStr(1536));
        // 12900000 / 1048576 ≈ 12.30, shown with one decimal as 12.3MB.
        assertEquals("12.3MB", Util.getFileSizeStr(12900000));
        // GB values keep two decimals, so exactly 2 GiB reads 2.00GB.
        assertEquals("2.00GB", Util.getFileSizeStr(2L * 1024 * 1024 * 1024));
    }
}
