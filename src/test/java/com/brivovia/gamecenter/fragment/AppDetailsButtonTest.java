/*
 * Checks that the details page's main button text follows each game's download record and
 * installed-app state. DeviceApp puts two packages into the shadow package manager before the
 * application starts. The test then waits for two things: the download service to be started
 * twice, and the app state manager to see the older package as upgradable. Only after that does it
 * write five download records. It then opens each game's details page through the intent an app
 * row uses and reads the button's label.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.StoreTestCase;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.task.AppStateManager;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The details page's main button for each state that the download records and the app states give. */
@Config(application = AppDetailsButtonTest.DeviceApp.class)
public class AppDetailsButtonTest extends StoreTestCase {

    /** The device: Bubble Pop installed in the catalogue's version, Ninja Dash in an older one. */
    public static class DeviceApp extends BrivoViaApplication {
        @Override
        public void onCreate() {
            // Packages go in before super.onCreate so the application's own start-up already finds
            // them installed when it builds its app states.
            install(this, "com.stubgames.bubblepop", 200);
            install(this, "com.stubgames.ninjadash", 100);
            super.onCreate();
        }
    }

    /**
     * Registers a package with the given version code in Robolectric's shadow package manager,
     * then gives it a launcher activity named pkg + ".Main" (e.g. com.stubgames.bubblepop.Main),
     * so the package counts as both installed and launchable.
     */
    static void install(Context ctx, String pkg, int versionCode) {
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pm.installPackage(pi);
        addMainActivity(ctx, new ComponentName(pkg, pkg + ".Main"), Intent.CATEGORY_LAUNCHER);
    }

    /** A download record of the game, as the download service keeps it, in the state. */
    static void record(String pkg, int gameId, int versionCode, int state) {
        BrivoViaDAO dao = BrivoViaApplication.getInstance().getBrivoViaDAO();
        // The record is added, then updated by package and version code, which sets the progress
        // numbers to 40 of 100 and writes the state a second time.
        dao.addDownloadRecord(new DownloadRecord(pkg, pkg, "1", versionCode, "http://h/" + pkg + ".apk",
                "/d/" + pkg + ".apk", "", "", "", gameId, 100, state, 100, false));
        dao.updateDownloadRecord(pkg, versionCode, 40, 40, 100, 100, state);
    }

    /** The details page of the game, opened as an app row opens it; returns its button's text. */
    static String button(int gameId, String name) {
        // An empty statistics map is passed, so the intent carries only the game id.
        Intent intent = Util.creatAppDetailIntent(BrivoViaApplication.getInstance(), gameId,
                new HashMap<String, String>());
        // setup() drives the activity through create, start and resume, so its content loads as it
        // would on screen.
        AppDetailsActivity details = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        // The button is read only once the page shows the game's name, so it reflects the loaded
        // data and not the initial layout.
        waitForDetails(details, name);
        return ((TextView) details.findViewById(R.id.app_download_btn)).getText().toString();
    }

    @Test
    public void buttonFollowsTheAppState() {
        final BrivoViaApplication app = BrivoViaApplication.getInstance();
        // After start-up the application marks unfinished downloads as paused; records come after.
        waitFor("the download service started", new Callable<Boolean>() {
            public Boolean call() {
                // The host counts the application's bind as a start too; startService comes second.
                int starts = 0;
                for (Intent started : shadowOf(app).getAllStartedServices()) {
                    if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                        starts++;
                    }
                }
                // Exactly two starts are required: the bind plus the explicit start.
                return starts == 2;
            }
        });
        waitFor("the older Ninja Dash upgradable", new Callable<Boolean>() {
            public Boolean call() {
                AppStateManager.AppState state = AppStateManager.getInstance().getAppStateByPkg("com.stubgames.ninjadash");
                // A null state means the manager has not yet built a state for the package.
                return state != null && state.isUpgradable();
            }
        });
        // States 0 to 4 are expected, by the assertions below, to show Waiting, Pause, Resume,
        // Install and Retry in that order.
        record("com.stubgames.wordgrid", 1008, 420, 0);
        record("com.stubgames.blockfall", 1002, 180, 1);
        record("com.stubgames.turbodrift", 1003, 302, 2);
        record("com.stubgames.goalkeeper", 1005, 510, 3);
        record("com.stubgames.castleguard", 1004, 125, 4);

        // Game 1001 has no record and no installed package, so it gets the plain Download label.
        assertEquals("Download", button(1001, "Sky Runner"));
        assertEquals("Waiting", button(1008, "Word Grid"));
        assertEquals("Pause", button(1002, "Block Fall"));
        assertEquals("Resume", button(1003, "Turbo Drift"));
        assertEquals("Install", button(1005, "Goal Keeper"));
        assertEquals("Retry", button(1004, "Castle Guard"));
        assertEquals("Open", button(1006, "Bubble Pop"));
        assertEquals("Upgrade", button(1007, "Ninja Dash"));
    }
}
