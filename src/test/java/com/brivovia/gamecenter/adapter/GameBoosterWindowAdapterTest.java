/*
 * Checks how the game booster grid adapter lays out the games held by the application's booster
 * helper: one cell per game, then an add tile, plus a delete badge that shows only in edit mode.
 * Games go into the helper first and the adapter is built from the helper's list. A delete through
 * the badge can then be checked both in the adapter's count and in the helper's own list.
 */
package com.brivovia.gamecenter.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.GameBoosterAppLoaderHelper;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameBoosterWindowAdapterTest {

    private static GameBoosterAPP game(String pkg, String name) {
        GameBoosterAPP app = new GameBoosterAPP();
        app.setPackageName(pkg);
        app.setAppName(name);
        return app;
    }

    @Test
    public void gamesThenTheAddTileAndEditModeDeletes() {
        BrivoViaApplication context = BrivoViaApplication.getInstance();
        GameBoosterAppLoaderHelper helper = context.getGameBoosterHelper();
        helper.addGameBoosterApp(game("com.stubgames.turbodrift", "Turbo Drift"));
        helper.addGameBoosterApp(game("com.stubgames.ninjadash", "Ninja Dash"));
        // as GameBoosterWindowActivity builds its grid
        GameBoosterWindowAdapter adapter = new GameBoosterWindowAdapter(helper.getGameBoosterAppList(), context);
        GridView grid = new GridView(context);
        grid.setAdapter(adapter);

        // Two games plus the trailing add tile give a count of 3.
        assertEquals(3, adapter.getCount());
        View first = adapter.getView(0, null, grid);
        assertEquals("Turbo Drift", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.app_delete).getVisibility());
        // the last cell is the add tile
        assertNull(adapter.getItem(2));
        // The add tile has no game behind it, so its name is empty and, outside edit mode, its
        // delete badge is gone.
        View add = adapter.getView(2, null, grid);
        assertEquals("", ((TextView) add.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, add.findViewById(R.id.app_delete).getVisibility());

        // a long press turns on edit mode: the badge takes the game out of the booster
        adapter.setAppEdit(true);
        // getView is called again after edit mode is turned on, so the new cell reflects it.
        first = adapter.getView(0, null, grid);
        View delete = first.findViewById(R.id.app_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deleting Turbo Drift leaves Ninja Dash plus the add tile, so the count drops from 3 to 2
        // and Ninja Dash moves to position 0.
        assertEquals(2, adapter.getCount());
        assertEquals("Ninja Dash", ((GameBoosterAPP) adapter.getItem(0)).getAppName());
        // The helper's list shrinks to 1, so the badge removes the game from the helper, not only
        // from the grid.
        assertEquals(1, helper.getGameBoosterAppList().size());
    }
}
