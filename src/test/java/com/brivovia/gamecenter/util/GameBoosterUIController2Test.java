/*
 * Runs the booster tab end to end, with native graphics and a shadow activity manager that frees
 * memory. It sets up a device with four apps, two of them running in the background, a battery at
 * 40, Bluetooth on and saving mode 3. From the main screen it opens the app manager and dismisses
 * the booster guide, then checks that only games are shown. It then taps one to fast-start it and
 * checks the freed-memory and battery texts, the radios and the launched game.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BoosterDevice;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BoosterDevice.FreeingActivityManager.class)
public class GameBoosterUIController2Test extends AppTestCase {

    /** Booster tab: guide on the first visit, the games, and the fast start of a tapped game. */
    @Test
    public void boosterTabFastStartsAGame() {
        BoosterDevice.drawWindows();
        BoosterDevice.launcher();
        BoosterDevice.install("com.stubgames.skyrunner", "Sky Runner", true);
        BoosterDevice.install("com.stubgames.blockfall", "Block Fall", true);
        BoosterDevice.install("com.example.weather", "Weather", true);
        BoosterDevice.install("com.example.music", "Music", false);
        // The two named packages are the background apps whose killing produces the freed amount
        // checked later.
        BoosterDevice.memory(900, 150, "com.example.weather", "com.example.music");
        BoosterDevice.battery(40);
        Context context = BoosterDevice.context();
        BluetoothAdapter.getDefaultAdapter().enable();
        // Mode 3 is the super saving mode assumed by the battery comment further down.
        Prefs.putObj("saveMode", 3);

        MainActivity main = startPastGuide();
        main.findViewById(R.id.actionbar_home_down).performClick();
        Intent started;
        // Skips any other started activities until the app manager's intent appears; if none is
        // ever started, started becomes null and the loop throws.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!AppManagerActivity.class.getName().equals(started.getComponent().getClassName()));
        // Built from the intent the main screen sent, so the app manager receives the same extras.
        final AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class, started).setup().get();
        final View screen = activity.getWindow().getDecorView();

        activity.findViewById(R.id.booster_guide).performClick();
        // Tapping the guide removes it from the view hierarchy.
        assertNull(activity.findViewById(R.id.booster_guide));
        // The flag's key includes the version code, so a different version code reads a different
        // key.
        assertTrue(Prefs.getSharedPreferences().getBoolean("pref_key_booster_guide" + Util.getVersionCode(context), false));
        assertTrue(activity.findViewById(R.id.game_booster).isSelected());
        waitFor("the booster games", new Callable<Boolean>() {
            public Boolean call() {
                return findText(screen, "Block Fall") != null;
            }
        });
        // Weather is installed and launchable but not shown in the booster.
        assertNull(findText(screen, "Weather"));
        // One page indicator child: the games fit on a single page.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.point_layout)).getChildCount());

        // The label's parent is the grid cell; its index in the grid is the position passed to the
        // item click.
        View game = (View) findText(screen, "Sky Runner").getParent();
        GridView grid = (GridView) game.getParent();
        grid.performItemClick(game, grid.indexOfChild(game), 0);
        waitFor("the game launched", new Callable<Boolean>() {
            public Boolean call() {
                // The activity finishing is the sign that the fast start has completed.
                return activity.isFinishing();
            }
        });
        // 300 MB freed by killing the two background apps, counted up in two steps of 150.
        String counted = ((TextView) activity.findViewById(R.id.clearMemoryAmount)).getText().toString();
        assertTrue(counted, counted.matches("150\\.\\d Mb"));
        // Level 40, super saving: 10-29 min for the freed third of memory plus 60-89 for the mode.
        String extended = ((TextView) activity.findViewById(R.id.saving_batteryTxt)).getText().toString();
        // Level 40 in super saving gives 10–29 + 60–89 = 70–118 minutes, which is always between
        // 1h 10min and 1h 58min, so the hour part is always 1.
        assertTrue(extended, extended.matches("Extend 1h \\d+min battery use"));
        // The fast start turns off both Wi-Fi and Bluetooth, which was switched on above.
        assertFalse(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Intent launched = shadowOf(activity).getNextStartedActivity();
        // The launch intent is aimed at the tapped game's package.
        assertEquals("com.stubgames.skyrunner", launched.getComponent().getPackageName());
    }
}
