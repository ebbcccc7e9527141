/*
 * Holds static helpers used by other tests. install registers a PackageInfo and a launcher
 * activity with the shadow package manager, startMainScreen opens MainActivity and taps through
 * the first guide page, and waitForPost polls the stub server for a request path. The test follows
 * the sync in order: the re-check interval, the stored game ids, the game infos request and store,
 * and the client's upgradable flag. Finally, an external-apps-available broadcast makes the
 * installed list be read again, and the flag must survive.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gpndbooster.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Installed-games sync, started by the application 2 s after start, and the client's upgradable flag. */
public class InstalledGamesHelperTest extends AppTestCase {

    /** Installs a launchable app. */
    static void install(String pkg, int versionCode, boolean system) {
        // Uses the application's package manager, the same one the app queries.
        PackageManager pm = BrivoViaApplication.getInstance().getPackageManager();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The label is the package name, so screens show the package name for these apps.
        pi.applicationInfo.nonLocalizedLabel = pkg;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        if (system) {
            // Only FLAG_SYSTEM is added; the other flags stay at their defaults.
            pi.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        shadowOf(pm).installPackage(pi);
        // Registering a main activity in the launcher category makes the app show up as
        // launchable.
        addMainActivity(BrivoViaApplication.getInstance(), new ComponentName(pkg, pkg + ".Main"), Intent.CATEGORY_LAUNCHER);
    }

    /** Opens the main screen and closes the first-run guide, as a user does. */
    static ActivityController<MainActivity> startMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // The guide pages are added after setup, so the test waits for one before clicking it.
        waitFor("the guide", new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewGroup) activity.findViewById(R.id.viewpage)).getChildCount() > 0;
            }
        });
        ((ViewGroup) activity.findViewById(R.id.viewpage)).getChildAt(0).performClick();
        // The controller is returned so callers can drive the lifecycle further, for example pause
        // and destroy.
        return controller;
    }

    static void waitForPost(final String path) {
        waitFor(path, new Callable<Boolean>() {
            public Boolean call() {
                // Done as soon as at least one body has been recorded for the path.
                return !StubServer.received(path).isEmpty();
            }
        });
    }

    @Test
    public void installedGameGetsItsIdAndInfoAndTheClientItsUpgrade() throws Exception {
        install("com.stubgames.turbodrift", 300, false);
        startMainScreen();
        waitForPost("/getgameinfos.html");
        SharedPreferences prefs = Prefs.getSharedPreferences();
        // The server's re-check interval from /tclient/checkappisgame.html.
        assertEquals(86400000L, prefs.getLong("pref_key_pkgs_database_effective_time", 0));
        JSONObject ids = new JSONObject(prefs.getString("pref_game_id_info", "{}"));
        assertEquals(1003, ids.getJSONObject("com.stubgames.turbodrift").getInt("game_id"));
        assertEquals("Turbo Drift", ids.getJSONObject("com.stubgames.turbodrift").getString("game_name"));
        // The game infos request body is a JSON array of the stored ids.
        assertEquals("[1003]", StubServer.received("/getgameinfos.html").get(0));
        waitFor("the game infos stored", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Game infos are keyed by the id as a string.
                return new JSONObject(Prefs.getSharedPreferences().getString("pref_game_info", "{}")).has("1003");
            }
        });
        // The client is version 1 and the server has version 2 of it.
        final String self = BrivoViaApplication.getInstance().getPackageName();
        waitFor("the client upgradable", new Callable<Boolean>() {
            public Boolean call() {
                AppStateManager.AppState state = AppStateManager.getInstance().getAppStateByPkg(self);
                // The state can still be null while the installed list is being built, so it is
                // checked first.
                return state != null && state.isInstalled() && state.isUpgradable();
            }
        });
        // A card mounted with apps on it rereads the installed list; upgrades are kept.
        install("com.stubgames.skyrunner", 100, false);
        // This broadcast makes the app read the installed list again, which picks up the newly
        // installed Sky Runner.
        BrivoViaApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE));
        // The list comes in install order, so Sky Runner is reread after the client.
        waitFor("the installed list reread", new Callable<Boolean>() {
            public Boolean call() {
                AppStateManager.AppState state = AppStateManager.getInstance().getAppStateByPkg("com.stubgames.skyrunner");
                return state != null && state.isInstalled();
            }
        });
        // Reading the list again keeps the client's upgradable flag rather than resetting it.
        assertTrue(AppStateManager.getInstance().getAppStateByPkg(self).isUpgradable());
    }
}
