/*
 * Runs the booster filtering with no stub server, reusing the static helpers of
 * GameBoosterAppLoaderHelperTest. At start both installed apps are kept with status 1, and the
 * booster list holds both. Apps announced afterwards are sorted by the bundled assets alone, so
 * one is kept out with status 2 and the other is kept and marked popular.
 */
package com.brivovia.gamecenter.util;

import static com.brivovia.gamecenter.util.GameBoosterAppLoaderHelperTest.filteredHelper;
import static com.brivovia.gamecenter.util.GameBoosterAppLoaderHelperTest.packageEvent;
import static com.brivovia.gamecenter.util.GameBoosterAppLoaderHelperTest.row;
import static com.brivovia.gamecenter.util.GameBoosterAppLoaderHelperTest.waitForRow;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.brivovia.gamecenter.BoosterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No server: the filter assets stand in for the dictionary, and unchecked apps stay in. */
@RunWith(RobolectricTestRunner.class)
public class GameBoosterAppLoaderHelperOfflineTest {

    @Test
    public void withoutTheServerTheAssetsDecideAndAppsStay() {
        BoosterDevice.install("com.stubgames.blockfall", "Block Fall", true);
        BoosterDevice.install("com.example.weather", "Weather", true);
        GameBoosterAppLoaderHelper helper = filteredHelper();
        // Rows read "status/popular". Status 1 is what the booster list counts here, as the size
        // of 2 shows.
        assertEquals("1/0", row("com.stubgames.blockfall"));
        assertEquals("1/0", row("com.example.weather"));
        assertEquals(2, helper.getGameBoosterAppList().size());

        String[][] apps = { { "com.example.camera", "Camera Plus" }, { "com.stubgames.farmtown", "Farm Town" } };
        for (String[] app : apps) {
            BoosterDevice.install(app[0], app[1], true);
            packageEvent(Intent.ACTION_PACKAGE_ADDED, app[0]);
        }
        waitForRow("com.example.camera");
        waitForRow("com.stubgames.farmtown");
        // Even offline, the assets can put a new app at status 2, while Farm Town is kept and
        // flagged popular.
        assertEquals("2/0", row("com.example.camera"));
        assertEquals("1/1", row("com.stubgames.farmtown"));
    }
}
