/*
 * Checks that the booster tab of the app manager splits installed games into pages of twelve, with
 * one indicator dot per page. Each page is a pager fragment that carries its games as an argument
 * list. The test installs twelve stub games, opens the activity and waits for one page. It then
 * installs a thirteenth and broadcasts PACKAGE_ADDED, after which the pager must rebuild into two
 * pages.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BoosterDevice;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameBoosterFragmentTest extends AppTestCase {

    /**
     * Polls through waitFor instead of asserting at once, because the adapter is set and replaced
     * asynchronously; the null check covers the time before the first adapter exists.
     */
    private static void waitForPages(final ViewPager pager, final int pages) {
        waitFor(pages + " pages", new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() == pages;
            }
        });
    }

    private static int gamesOnPage(ViewPager pager, int page) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // getItem builds the page's fragment, and the count comes from its "appinfolist" argument,
        // so the result does not depend on the page's views being laid out.
        return adapter.getItem(page).getArguments().getParcelableArrayList("appinfolist").size();
    }

    /** Twelve games fill one page with one dot; a thirteenth, when installed, opens a second. */
    @Test
    public void boosterGamesComeInPagesOfTwelve() {
        String[] games = { "skyrunner", "blockfall", "turbodrift", "castleguard", "goalkeeper", "bubblepop",
                "ninjadash", "wordgrid", "rallykings", "empireage", "hoopshot", "farmtown" };
        for (String game : games) {
            BoosterDevice.install("com.stubgames." + game, game, true);
        }
        // The "tabx" extra of 1 opens the activity on the tab that holds the pager and dot row
        // checked below.
        Intent intent = new Intent(BoosterDevice.context(), AppManagerActivity.class).putExtra("tabx", 1);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.point_layout);
        waitForPages(pager, 1);
        assertEquals(12, gamesOnPage(pager, 0));
        assertEquals(1, dots.getChildCount());

        BoosterDevice.install("com.stubgames.spacewar", "Space War", true);
        // Installing alone leaves the pager as it is; the broadcast triggers the reload, so 12 + 1
        // = 13 games split into pages of 12 and 1.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.stubgames.spacewar")));
        waitForPages(pager, 2);
        assertEquals(12, gamesOnPage(pager, 0));
        assertEquals(1, gamesOnPage(pager, 1));
        assertEquals(2, dots.getChildCount());
    }
}
