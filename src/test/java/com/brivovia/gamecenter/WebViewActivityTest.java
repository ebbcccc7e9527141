/*
 * Opens the web view screen two ways from the launcher activity. First, while online, the menu's
 * "Like us" item is checked for the URL it loads and a hidden no-network panel. Then, offline, a
 * home banner is clicked and checked for the stub server's notice URL and a shown no-network
 * panel. Going offline takes three ordered steps: clear the shadow's active network, broadcast the
 * connectivity change, then wait for the application's network state to read UNAVAILABLE.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gpndbooster.R;

import org.junit.Test;

import stubserver.StubServer;

/** The web view, from the menu's "Like us" and, offline, from the home tab's web banner. */
public class WebViewActivityTest extends StoreTestCase {

    /** The first shown view of the class below the view. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth first: the view itself is tested before its children, so a matching root is
        // returned even when it is hidden. Only groups that are shown are searched below.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void webPagesFromTheMenuAndABanner() {
        MainActivity main = startMain();
        menu(main, "Like us");
        WebViewActivity likeUs = next(main, WebViewActivity.class);
        WebView web = (WebView) likeUs.findViewById(R.id.web_view);
        assertEquals(main.getString(R.string.like_us_url), shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, likeUs.findViewById(R.id.no_network_layout).getVisibility());

        // Offline, the banner's page opens on the no-network panel.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("offline", () -> BrivoViaApplication.getInstance().getNetworkState() == NetworkState.UNAVAILABLE);
        // The banner panel is found first, then the pager inside it; instantiateItem at position 3
        // gives that page's view, so it can be clicked without swiping.
        ViewPager banners = find(find(main.getWindow().getDecorView(),
                com.brivovia.gamecenter.widget.pannel.BannerPanel.class), ViewPager.class);
        ((View) banners.getAdapter().instantiateItem(banners, 3)).performClick();
        WebViewActivity news = next(main, WebViewActivity.class);
        assertEquals(StubServer.baseUrl() + "/notice/1.html",
                shadowOf((WebView) news.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Offline the page URL is still loaded, yet the panel that says there is no network is
        // made visible.
        assertEquals(View.VISIBLE, news.findViewById(R.id.no_network_layout).getVisibility());
    }
}
