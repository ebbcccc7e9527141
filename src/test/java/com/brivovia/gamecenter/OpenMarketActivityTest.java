/*
 * Checks the trampoline a market notice opens. It forwards the notice's market link to the market
 * app, or opens the main screen with from=popup. Before each test the push state is reset and
 * activity checking is turned on. An implicit start then fails unless the package manager has a
 * matching activity, and the first test registers one. The notice comes through
 * NotificationsPushServiceTest's delivery helpers, and each trampoline is built from its intent
 * with only create().
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.brivovia.gamecenter.service.NotificationsPushServiceTest;
import com.brivovia.gamecenter.util.InstalledGamesHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** A market notice opens the market app on its link, or the main screen when no app takes it. */
public class OpenMarketActivityTest extends AppTestCase {

    @Before
    public void freshStart() throws Exception {
        NotificationsPushServiceTest.newStart();
        // Starting an activity that nothing can take fails, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void tappingAMarketNoticeOpensTheMarket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName market = new ComponentName("com.android.vending", "com.android.vending.Details");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The market activity must exist in the package manager before an intent filter can be
        // attached to it.
        packages.addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The default category is needed because implicit activity starts match only filters that
        // carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        packages.addIntentFilterForActivity(market, filter);

        // The start-service intent makes the push service show its notice, which is then tapped.
        NotificationsPushServiceTest.deliver(null, new Intent(InstalledGamesHelper.NOTIFICATION_PUSH_START_SERVICE_TYPE));
        NotificationsPushServiceTest.waitShown("Weekend sale");
        NotificationsPushServiceTest.shown("Weekend sale").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenMarketActivity.class.getName(), tap.getComponent().getClassName());

        // Creating the trampoline is enough: it starts the view intent and finishes in the same
        // step.
        OpenMarketActivity trampoline = Robolectric.buildActivity(OpenMarketActivity.class, tap).create().get();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=com.stubgames.mahjongzen"), view.getData());
        // The view intent is pinned to the market's package, so no other app that handles market
        // links is chosen.
        assertEquals("com.android.vending", view.getPackage());
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void withoutAMarketAppTheMainScreenOpens() {
        // No market activity is registered here, so with activity checking on, the view intent
        // cannot start.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), OpenMarketActivity.class)
                .putExtra("url", "market://details?id=com.stubgames.mahjongzen");
        OpenMarketActivity trampoline = Robolectric.buildActivity(OpenMarketActivity.class, tap).create().get();
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The fallback marks its origin as "popup", which is what the main screen receives.
        assertEquals("popup", main.getStringExtra("from"));
        assertTrue(trampoline.isFinishing());
    }
}
