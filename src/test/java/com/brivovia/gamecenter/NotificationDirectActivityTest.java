/*
 * Checks the trampoline activity a pushed notice opens when its link names two games. A helper
 * sets the active network, and a second builds the trampoline from the tapped intent and reads the
 * gameId in the details' breadcrumb bundle. The notice is delivered through
 * NotificationsPushServiceTest's helpers. Its content intent is sent, and the resulting start is
 * replayed once for each network type.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brivovia.gamecenter.service.NotificationsPushServiceTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A notice naming two games opens the light one's details on 2G and the other's on a faster network. */
public class NotificationDirectActivityTest extends AppTestCase {

    static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network seen through ConnectivityManager with a connected one of the
        // given type and subtype.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED));
    }

    /** The game whose details the trampoline opens for the tap. */
    static int opens(Intent tap) {
        // Only create() runs, which is enough for the trampoline to start the details and finish.
        NotificationDirectActivity trampoline = Robolectric.buildActivity(NotificationDirectActivity.class, tap).create().get();
        assertTrue(trampoline.isFinishing());
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The opened game is read from the breadcrumb bundle's gameId, not from a top-level extra.
        return details.getBundleExtra("breadcrumb").getInt("gameId");
    }

    @Test
    public void opensTheDetailsOfTheGameForTheNetwork() throws Exception {
        NotificationsPushServiceTest.newStart();
        Application app = RuntimeEnvironment.getApplication();
        String url = NotificationsPushServiceTest.appScheme() + "adapterdetail?ids=1013,1009";
        NotificationsPushServiceTest.deliver(null, NotificationsPushServiceTest.pushed(
                NotificationsPushServiceTest.notice(50, "Two games", 0, url)));
        NotificationsPushServiceTest.waitShown("Two games");
        // Sending the content intent and idling the main looper turns the tap into a recorded
        // activity start.
        NotificationsPushServiceTest.shown("Two games").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationDirectActivity.class.getName(), tap.getComponent().getClassName());

        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // On EDGE the first id, 1013, opens; on Wi-Fi the second, 1009, does.
        assertEquals(1013, opens(tap));
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(1009, opens(tap));
        // A single game opens on any network.
        assertEquals(1009, opens(new Intent(tap).putExtra("gameid", "1009")));
    }
}
