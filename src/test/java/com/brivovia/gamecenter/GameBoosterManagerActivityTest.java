/*
 * Takes the booster window's add tile into the manager screen and adds an installed app back to
 * the booster. The test installs two apps and opens the window. It waits for the shared
 * GameBoosterAppLoaderHelper, then replays the intent that the add tile started into a newly built
 * manager activity. The final checks read that same helper's list and its DAO, so both must show
 * the add before the row's button is checked.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.util.GameBoosterAppLoaderHelper;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GameBoosterManagerActivityTest extends AppTestCase {

    /** From the window's add tile: the installed apps out of the booster, to add back. */
    @Test
    public void managerAddsInstalledAppsToTheBooster() {
        BoosterDevice.install("com.stubgames.skyrunner", "Sky Runner", true);
        BoosterDevice.install("com.example.weather", "Weather", true);
        final GameBoosterAppLoaderHelper helper = BrivoViaApplication.getInstance().getGameBoosterHelper();
        GameBoosterWindowActivity window = Robolectric.buildActivity(GameBoosterWindowActivity.class).setup().get();
        // The grid is read only after the helper reports isAppFilterd, so the add tile's position
        // no longer changes.
        waitFor("the games", new Callable<Boolean>() {
            public Boolean call() {
                return helper.isAppFilterd();
            }
        });
        GridView grid = (GridView) window.findViewById(R.id.window_grid);
        // The add tile is the grid's last item, so with a count of 3 the click goes to position 2.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        // The intent the tile started is replayed below, so the manager opens with the same extras
        // as on a device.
        Intent add = shadowOf(window).getNextStartedActivity();

        GameBoosterManagerActivity manager = Robolectric.buildActivity(GameBoosterManagerActivity.class, add).setup().get();
        final ListView list = (ListView) manager.findViewById(R.id.game_booster_manager_list);
        waitFor("the list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // A single row means Sky Runner, already in the booster, is not offered again.
        assertEquals(1, list.getCount());
        assertNotNull(findText(list.getChildAt(0), "Weather"));
        list.getChildAt(0).findViewById(R.id.add_app).performClick();
        // The added app is appended after Sky Runner at index 0.
        assertEquals("com.example.weather", helper.getGameBoosterAppList().get(1).getPackageName());
        assertTrue(helper.getGameBoosterAppDAO().getGameBoosterAppListByStatus(manager, 2).isEmpty());
        // The row's add button turns disabled asynchronously, so it is polled rather than
        // asserted.
        waitFor("the added mark", new Callable<Boolean>() {
            public Boolean call() {
                return !list.getChildAt(0).findViewById(R.id.add_app).isEnabled();
            }
        });
    }
}
