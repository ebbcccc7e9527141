/*
 * Checks the shortcut work done on the first launch of each app version by reading back the
 * launcher broadcasts that Robolectric records on the application. MainActivity's setup starts the
 * work, and a later direct ShortcutUtil.createShortcut call starts it again. waitForShortcuts
 * holds each assertion until that run's per-version preference flag is set. Bumping the installed
 * package's versionCode makes the second call count as a new version. Clearing the recorded
 * broadcasts first means the last assertion sees only what that run sent.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BoosterDevice;
import com.brivovia.gamecenter.GameBoosterWindowActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.UserGuideActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShortcutUtilTest extends AppTestCase {

    /** The shortcuts sent to the launcher with the action, as "name: target class". */
    private static List<String> sent(String action, List<Intent> targets) {
        // Only broadcasts whose action matches the full launcher action are kept, so
        // "INSTALL_SHORTCUT" selects com.android.launcher.action.INSTALL_SHORTCUT. targets is
        // appended to in send order and is never cleared here, so callers clear it between calls.
        List<String> out = new ArrayList<String>();
        for (Intent intent : shadowOf(BoosterDevice.context()).getBroadcastIntents()) {
            if (("com.android.launcher.action." + action).equals(intent.getAction())) {
                Intent target = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                targets.add(target);
                out.add(intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + ": " + target.getComponent().getClassName());
            }
        }
        return out;
    }

    private static void waitForShortcuts(final Application app) {
        waitFor("the shortcut work of this version", new Callable<Boolean>() {
            public Boolean call() {
                // The key joins the prefix and the current version code, so the flag is per
                // version: after versionCode++ the key is new and reads false until the second run
                // sets it.
                return Prefs.getSharedPreferences().getBoolean("pref_create_shortcut" + Util.getVersionCode(app), false);
            }
        });
    }

    /**
     * First launch of a version: old shortcuts are removed and the app and booster shortcuts are
     * created when the launcher has none of ours; the next version adds only what is missing.
     */
    @Test
    public void firstLaunchOfAVersionCreatesTheMissingShortcuts() throws Exception {
        Application app = BoosterDevice.context();
        // No arguments: per the test's javadoc, the launcher has none of this app's shortcuts, so
        // both get created.
        BoosterDevice.launcher();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForShortcuts(app);
        String appName = app.getString(R.string.app_name);
        String boosterName = app.getString(R.string.game_short_cut);
        List<Intent> targets = new ArrayList<Intent>();
        // Old shortcuts are removed first: the app name pointing at UserGuideActivity and
        // game_booster pointing at AppManagerActivity.
        assertEquals("[" + appName + ": " + UserGuideActivity.class.getName() + ", " + app.getString(R.string.game_booster)
                + ": " + AppManagerActivity.class.getName() + "]", sent("UNINSTALL_SHORTCUT", targets).toString());
        targets.clear();
        assertEquals("[" + appName + ": " + MainActivity.class.getName() + ", " + boosterName + ": "
                + GameBoosterWindowActivity.class.getName() + "]", sent("INSTALL_SHORTCUT", targets).toString());
        // Index 0 is the app shortcut because install broadcasts are sent app first, then booster,
        // as the previous assertion checks.
        Intent appShortcut = targets.get(0);
        assertTrue(appShortcut.getBooleanExtra("fromAppShortCut", false));

        // The user took the booster off the desktop; another app has a shortcut of that name.
        BoosterDevice.launcher(appName, appShortcut.toUri(0), boosterName, "#Intent;component=com.example.games/.Main;end");
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Reinstalling with the bumped code makes Util.getVersionCode return the new value, so
        // createShortcut treats this as a first launch.
        self.versionCode++;
        shadowOf(app.getPackageManager()).installPackage(self);
        shadowOf(app).clearBroadcastIntents();
        ShortcutUtil.createShortcut(app);
        waitForShortcuts(app);
        // Only the booster is re-added: the app shortcut is found by its URI, and the other
        // package's shortcut with the booster's name does not count because its component differs.
        assertEquals("[" + boosterName + ": " + GameBoosterWindowActivity.class.getName() + "]", sent("INSTALL_SHORTCUT", targets).toString());
    }
}
