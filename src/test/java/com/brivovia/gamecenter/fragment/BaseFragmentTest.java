/*
 * Runs with the plain Robolectric runner, and starts the stub server itself only partway through.
 * The first half runs offline and the second half online. The test clears the active network
 * through the shadow connectivity manager and broadcasts the change. It then checks that the home
 * tab falls back to the bundled portal (version "0"), and that the category tab shows the
 * no-network panel, whose buttons open Wi-Fi settings or show a toast. Next, it starts the server
 * and reports a connected Wi-Fi network. After that, the home data must reload with another
 * version, and Refresh must replace the panel with the category list.
 */
package com.brivovia.gamecenter.fragment;

import static com.brivovia.gamecenter.AppTestCase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.MainActivityTest;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * No network and no server at first: the home tab shows the portal bundled with the app, the
 * category tab the no-network panel until the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * Sets the shadow connectivity manager's active network, where null means none. It then
     * broadcasts CONNECTIVITY_ACTION so the application's receiver re-reads the network state.
     */
    private static void setNetwork(NetworkInfo info) {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void offlinePanelAndBundledHome() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        setNetwork(null);
        // The broadcast is handled asynchronously, so the test waits until the application reports
        // UNAVAILABLE.
        waitFor("offline", () -> app.getNetworkState() == NetworkState.UNAVAILABLE);

        MainActivity main = MainActivityTest.startMain();
        MainActivityTest.waitForText(main.getWindow().getDecorView(), "Word Grid");
        HomeFragment2 home = (HomeFragment2) main.mCurrentFragment;
        // Version "0" marks the portal bundled with the app, and its third portal is expected to
        // be titled "Puzzle picks".
        assertEquals("0", home.getIndexPageData().ver);
        assertEquals("Puzzle picks", home.getIndexPageData().portalData.portals.get(2).title);

        main.findViewById(R.id.btn_tab_category).performClick();
        // The tab swap, the fragment's view and the panel's visibility each arrive separately, so
        // all three are checked.
        waitFor("the no-network panel", () -> main.mCurrentFragment instanceof CategoryFragment2
                && main.mCurrentFragment.getView() != null && main.mCurrentFragment.getView().findViewById(R.id.no_network_layout).isShown());
        View tab = main.mCurrentFragment.getView();
        tab.findViewById(R.id.no_network_setup).performClick();
        // The setup button is expected to start the Wi-Fi settings action.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        tab.findViewById(R.id.no_network_refresh).performClick();
        // While offline, Refresh only shows the unavailable toast and the panel stays shown.
        assertEquals(app.getString(R.string.network_unavailable_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(tab.findViewById(R.id.no_network_layout).isShown());

        // the network is back: the home reloads from the server, Refresh reloads the tab
        StubServer.start(AppTestCase.PORT);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED));
        // The home counts as reloaded once its data version is no longer the bundled "0".
        waitFor("the home reloaded", () -> !"0".equals(home.getIndexPageData().ver));
        tab.findViewById(R.id.no_network_refresh).performClick();
        assertTrue(!tab.findViewById(R.id.no_network_layout).isShown());
        MainActivityTest.waitForText(tab, "Castle Guard");
    }
}
