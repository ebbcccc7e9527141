/*
 * Covers the main screen's first launch: the guide, the download badge, the action bar's search,
 * each tab's fragment and the exit confirmation. Guide visibility depends on the "from" extra and
 * on a preference tied to the version code, so the test relaunches after bumping the package's
 * versionCode. The static helpers are public and shared with the other screen tests: startMain
 * opens without the guide, and shownList, rows and waitForText inspect views.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.fragment.CategoryFragment2;
import com.brivovia.gamecenter.fragment.FeaturedFragment;
import com.brivovia.gamecenter.fragment.HomeFragment2;
import com.brivovia.gamecenter.fragment.RankFragment;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestCase {

    /** Opens the main screen as the app's own "from=gamec" launches do: without the guide. */
    public static MainActivity startMain() {
        // The "gamec" extra is what keeps the guide from showing, so the tabs are present at once.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from", "gamec")).setup().get();
    }

    /** The first shown list view below the view, or null. */
    public static ListView shownList(View view) {
        // Depth-first search: a visible ListView wins, otherwise the first match among the
        // children in order is returned.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = shownList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** The rows of a list, without its header and footer. */
    public static int rows(ListView list) {
        // For example, 12 adapter items with one header and one footer give 10 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Waits until the screen shows the text; the timeout names the texts shown. */
    public static TextView waitForText(View screen, String text) {
        try {
            waitFor(text, () -> findText(screen, text) != null);
        } catch (AssertionError e) {
            // The timeout message lists every text on the screen, so a failure shows what was
            // shown instead.
            throw new AssertionError(e.getMessage() + " on " + texts(screen));
        }
        return findText(screen, text);
    }

    private static void waitForTab(MainActivity activity, int tab, Class<?> type) {
        activity.findViewById(tab).performClick();
        // Waits for both the fragment type and its resumed state, since the fragment swap
        // completes after the click returns.
        waitFor(type.getSimpleName(), () -> type.isInstance(activity.mCurrentFragment)
                && activity.mCurrentFragment.isResumed());
    }

    /**
     * Every field is fixed except the package and state, which decide whether the record counts
     * toward the badge.
     */
    private static DownloadRecord record(String pkg, int state) {
        return new DownloadRecord(pkg, pkg, "1.0", 1, "http://127.0.0.1:1/a.apk", "/sdcard/a.apk", "", "", "s", 1,
                100, state, 100, false);
    }

    @Test
    public void launchGuideTabsBadgeAndExit() throws Exception {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        // failed and downloaded-but-not-installed count, paused does not
        app.getBrivoViaDAO().addDownloadRecord(record("com.stubgames.a", 4));
        app.getBrivoViaDAO().addDownloadRecord(record("com.stubgames.b", 3));
        app.getBrivoViaDAO().addDownloadRecord(record("com.stubgames.c", 2));

        // Without a "from" extra the guide shows first, so the tab controller is absent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.tab_controller));
        ViewGroup guide = (ViewGroup) activity.findViewById(R.id.viewpage);
        waitFor("the guide", () -> guide.getChildCount() > 0);
        // Clicking the first guide page leaves the guide and shows the tabs with the badge.
        guide.getChildAt(0).performClick();
        TextView badge = (TextView) activity.findViewById(R.id.main_badge);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
        // Of the three records, only the first two count, so the badge reads 2.
        assertEquals("2", badge.getText().toString());
        // the badge leaves the title and Search their room; Search opens the search screen
        View search = activity.findViewById(R.id.actionbar_home_search);
        // Widths are read after layout; a width of 0 would mean the bar had not been measured yet.
        waitFor("the bar's layout", () -> search.getWidth() > 0);
        assertTrue(findText(activity.findViewById(R.id.actionbar_home), activity.getString(R.string.app_name)).getWidth() > 0);
        search.performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        waitForTab(activity, R.id.btn_tab_category, CategoryFragment2.class);
        waitForTab(activity, R.id.btn_tab_rank, RankFragment.class);
        waitForTab(activity, R.id.btn_tab_featured, FeaturedFragment.class);
        waitForTab(activity, R.id.btn_tab_home, HomeFragment2.class);

        // Back asks first; "Yes" closes every screen of the app.
        CategoryDetailActivity other = Robolectric.buildActivity(CategoryDetailActivity.class,
                new Intent().putExtra("catkey", "cg.Action")).setup().get();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !activity.isFinishing());
        findText(dialog.getWindow().getDecorView(), activity.getString(R.string.yes)).performClick();
        // The finishing is posted, so the main looper must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing() && other.isFinishing());

        // The guide shows once per version code: the same version opens the tabs, a new one the
        // guide again.
        assertTrue(Prefs.getSharedPreferences().getBoolean("pref_key_user_guide_1", false));
        // With the guide key stored for this version, a plain launch goes straight to the tabs.
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tab_controller));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Reinstalling with versionCode 2 makes the stored guide key out of date.
        info.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(info);
        MainActivity upgraded = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(upgraded.findViewById(R.id.tab_controller));
        assertNotNull(upgraded.findViewById(R.id.viewpage));
    }
}
