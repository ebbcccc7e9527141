/*
 * Maps the active network reported by ConnectivityManager to a NetworkState through
 * NetworkUtil.getNetworkState. It also checks that the application updates its own state when a
 * connectivity broadcast arrives. The stateOn helper sets the active network on the Robolectric
 * shadow and reads the state back, while network builds a NetworkInfo whose detailed and coarse
 * states agree. The http.proxyHost system property decides whether a mobile connection counts as
 * the proxied WAP kind. For that reason it is cleared before the checks and cleared again in a
 * finally block.
 */
package com.brivovia.gamecenter.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brivovia.gamecenter.BrivoViaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call replaces the shadow's active network; null stands for no active network at all.
     */
    private NetworkState stateOn(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        return NetworkUtil.getNetworkState(app);
    }

    /**
     * The fourth argument marks the network as available in every case; only the connected flag
     * switches both states together.
     */
    private static NetworkInfo network(int type, int subtype, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void connectivityMapsToNetworkState() {
        System.clearProperty("http.proxyHost");
        // No network and a disconnected Wi-Fi both give UNAVAILABLE.
        assertEquals(NetworkState.UNAVAILABLE, stateOn(null));
        assertEquals(NetworkState.UNAVAILABLE, stateOn(network(ConnectivityManager.TYPE_WIFI, 0, false)));
        assertEquals(NetworkState.WIFI, stateOn(network(ConnectivityManager.TYPE_WIFI, 0, true)));
        // EDGE and GPRS map to NET_2G, while UMTS and LTE both map to NET_3G.
        assertEquals(NetworkState.NET_2G,
                stateOn(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true)));
        assertEquals(NetworkState.NET_2G,
                stateOn(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true)));
        assertEquals(NetworkState.NET_3G,
                stateOn(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true)));
        assertEquals(NetworkState.NET_3G,
                stateOn(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true)));

        // a mobile network behind the carrier's default proxy
        System.setProperty("http.proxyHost", "wap.proxy.invalid");
        // The finally block clears the property so it does not leak into other tests in the same
        // JVM.
        try {
            assertEquals(NetworkState.NET_2G_WAP,
                    stateOn(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true)));
            // With the same proxy set, Wi-Fi stays WIFI: the proxy changes only the mobile result.
            assertEquals(NetworkState.WIFI, stateOn(network(ConnectivityManager.TYPE_WIFI, 0, true)));
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void theAppFollowsConnectivityBroadcasts() {
        BrivoViaApplication brivo = BrivoViaApplication.getInstance();
        stateOn(network(ConnectivityManager.TYPE_WIFI, 0, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so idling it delivers the broadcast before the
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkState.WIFI, brivo.getNetworkState());

        stateOn(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkState.UNAVAILABLE, brivo.getNetworkState());
    }
}
