/*
 * Checks how GameBoosterAppLoaderHelper fills the gamebooster_app table. The static helpers are
 * shared with the offline test: row reads a package's status and popular columns, waitForRow and
 * filteredHelper poll until a row exists or the first filtering is done, and packageEvent sends a
 * package broadcast. The test asserts the rows written at start, then adds four apps by broadcast
 * and removes one. Finally it backdates the load timestamp so that opening the app manager reloads
 * the list.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BoosterDevice;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameBoosterAppLoaderHelperTest extends AppTestCase {

    /** The booster row of a package, "status/popular", or null. */
    static String row(String pkg) {
        // Opens the same database helper the booster code writes to, through BoosterDevice's
        // context.
        Cursor c = BrivoViaDBHelper.getInstance(BoosterDevice.context()).getReadableDatabase()
                .rawQuery("SELECT status, popular FROM gamebooster_app WHERE pkg_name=?", new String[] { pkg });
        try {
            // A package with no row gives null; otherwise the result is, for example, "1/0".
            return c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : null;
        } finally {
            // The cursor is closed even if reading a column throws.
            c.close();
        }
    }

    static void waitForRow(final String pkg) {
        waitFor("the booster row of " + pkg, new Callable<Boolean>() {
            public Boolean call() {
                return row(pkg) != null;
            }
        });
    }

    static void packageEvent(String action, String pkg) {
        // Uses the "package:<name>" data URI that platform package broadcasts carry.
        BoosterDevice.context().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    static GameBoosterAppLoaderHelper filteredHelper() {
        final GameBoosterAppLoaderHelper helper = BrivoViaApplication.getInstance().getGameBoosterHelper();
        waitFor("the first filtering", new Callable<Boolean>() {
            public Boolean call() {
                // Rows are only asserted after the first filtering has finished; before that they
                // may not exist yet.
                return helper.isAppFilterd();
            }
        });
        return helper;
    }

    /**
     * Installed launchable apps other than this one are sorted by the server at start; later a new
     * game is added (popular ones marked), non-games by the dictionary or the server are kept out,
     * and an uninstalled game leaves the booster.
     */
    @Test
    public void installedAppsAreSortedIntoTheBooster() {
        BoosterDevice.install("com.stubgames.blockfall", "Block Fall", true);
        BoosterDevice.install("com.example.weather", "Weather", true);
        BoosterDevice.install("com.stubgames.ninjadash", "Ninja Dash", false);
        GameBoosterAppLoaderHelper helper = filteredHelper();
        assertEquals("1/0", row("com.stubgames.blockfall"));
        assertEquals("2/0", row("com.example.weather"));
        assertEquals(null, row("com.stubgames.ninjadash"));
        // This app's own package never gets a row, even though it is installed.
        assertEquals(null, row(BoosterDevice.context().getPackageName()));
        // Only Block Fall is listed: Weather has a row, but with status 2.
        assertEquals(1, helper.getGameBoosterAppList().size());

        String[][] apps = { { "com.stubgames.bubblepop", "Bubble Pop" }, { "com.stubgames.farmtown", "Farm Town Wallpaper" },
                { "com.stubtools.flashlight", "Torch" }, { "com.example.notes", "Notes" } };
        for (String[] app : apps) {
            BoosterDevice.install(app[0], app[1], true);
            packageEvent(Intent.ACTION_PACKAGE_ADDED, app[0]);
        }
        for (String[] app : apps) {
            waitForRow(app[0]);
        }
        // Of the four new apps only Bubble Pop is kept, and it is marked popular; the other three
        // get status 2.
        assertEquals("1/1", row("com.stubgames.bubblepop"));
        assertEquals("2/0", row("com.stubgames.farmtown"));
        assertEquals("2/0", row("com.stubtools.flashlight"));
        assertEquals("2/0", row("com.example.notes"));
        // The newly added popular game comes first in the booster list.
        assertEquals("com.stubgames.bubblepop", helper.getGameBoosterAppList().get(0).getPackageName());
        assertEquals(2, helper.getGameBoosterAppList().size());

        // The package is removed from the shadow package manager before the broadcast, so the
        // helper no longer finds it when it reacts.
        shadowOf(BoosterDevice.context().getPackageManager()).removePackage("com.stubgames.blockfall");
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.stubgames.blockfall");
        waitFor("the game removed", new Callable<Boolean>() {
            public Boolean call() {
                return row("com.stubgames.blockfall") == null;
            }
        });
        assertEquals(1, helper.getGameBoosterAppList().size());
        assertEquals("com.stubgames.bubblepop", helper.getGameBoosterAppList().get(0).getPackageName());

        // The app manager reloads a list older than two days; each installed game stays listed once.
        int installed = helper.getInstalledAppList().size();
        // 3 × 24 × 3600 × 1000 = 259,200,000 ms, more than the two days (172,800,000 ms) after
        // which the app manager reloads.
        final long old = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
        Prefs.putObj("pref_booster_load_timestamp", old);
        // Creating the app manager is what checks the timestamp's age and starts the reload.
        Robolectric.buildActivity(AppManagerActivity.class).setup();
        waitFor("the reload", new Callable<Boolean>() {
            public Boolean call() {
                // A timestamp later than the backdated one shows that the reload ran and stored
                // its time.
                return Prefs.getSharedPreferences().getLong("pref_booster_load_timestamp", 0) > old;
            }
        });
        // An unchanged size shows the reload added no duplicate entries.
        assertEquals(installed, helper.getInstalledAppList().size());
    }
}
