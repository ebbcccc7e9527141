/*
 * Exercises the booster window end to end: choosing a game mode, cleaning memory, removing a game
 * in edit mode, closing, then a second opening that fast-starts a game. open() builds the window
 * from the intent inside the desktop-shortcut broadcast and stores the activity and grid in
 * fields. waitForBadge and the grid steps read those fields, so open() must run first and again
 * after each close. minutes() turns the battery texts into numbers, so the checks can use ranges
 * rather than exact values.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.util.ShortcutUtil;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs with Robolectric's native graphics and registers the FreeingActivityManager shadow from
 * BoosterDevice.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BoosterDevice.FreeingActivityManager.class)
public class GameBoosterWindowActivityTest extends AppTestCase {

    /**
     * Reassigned by every open(); the helpers below always act on the most recently opened window.
     */
    private GameBoosterWindowActivity window;
    private GridView grid;

    /** Opens the window as the desktop shortcut does and waits for the text to show. */
    private void open(final String text) {
        // Creating the shortcut sends a broadcast. The last broadcast's EXTRA_SHORTCUT_INTENT is
        // the exact intent a tap on the desktop icon would send.
        ShortcutUtil.createGameBoosterShortcut(BoosterDevice.context());
        List<Intent> sent = shadowOf(BoosterDevice.context()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        window = Robolectric.buildActivity(GameBoosterWindowActivity.class, shortcut).setup().get();
        grid = (GridView) window.findViewById(R.id.window_grid);
        // Both conditions are needed: the text can appear before the grid has laid out any cells.
        waitFor(text, new Callable<Boolean>() {
            public Boolean call() {
                return findText(window.getWindow().getDecorView(), text) != null && grid.getChildCount() > 0;
            }
        });
    }

    private void waitForBadge(final String game, final int visibility) {
        waitFor("the badge of " + game, new Callable<Boolean>() {
            public Boolean call() {
                // The game's name view sits two levels below its grid cell, which holds the delete
                // badge.
                View cell = (View) findText(grid, game).getParent().getParent();
                return cell.findViewById(R.id.app_delete).getVisibility() == visibility;
            }
        });
    }

    /**
     * Accepts "1h 5min" as 65 and "45min" as 45. The hour group is optional, and a text with no
     * "min" number fails the assertion with the text as its message.
     */
    private static int minutes(String text) {
        Matcher m = Pattern.compile("(?:(\\d+)h )?(\\d+)min").matcher(text);
        assertTrue(text, m.find());
        return (m.group(1) == null ? 0 : Integer.parseInt(m.group(1)) * 60) + Integer.parseInt(m.group(2));
    }

    @Test
    public void windowChoosesModeCleansMemoryEditsAndFastStartsGames() {
        BoosterDevice.drawWindows();
        BoosterDevice.install("com.stubgames.skyrunner", "Sky Runner", true);
        BoosterDevice.install("com.stubgames.blockfall", "Block Fall", true);
        BoosterDevice.install("com.example.weather", "Weather", true);
        BoosterDevice.battery(80);
        BoosterDevice.memory(900, 450, "com.example.weather");

        // First use: a tip over the mode title; "Got it" opens the mode choice.
        open(BoosterDevice.context().getString(R.string.title_choose_game_mode));
        // Three tiles exist before any edit; the removal below brings this to 2.
        assertEquals(3, grid.getAdapter().getCount());
        findText(window.getWindow().getDecorView(), "Got it").performClick();
        PopupWindow modes = shadowOf(window.getApplication()).getLatestPopupWindow();
        assertTrue(modes.isShowing());
        modes.getContentView().findViewById(R.id.savingMode).performClick();
        assertFalse(modes.isShowing());
        // The default of 1 means an unset key would fail the check. Only a stored 2 from the
        // saving-mode click passes.
        assertEquals(2, Prefs.getSharedPreferences().getInt("saveMode", 1));
        assertEquals("Saving mode", ((TextView) window.findViewById(R.id.title_text)).getText().toString());

        // Clean: 450 of 900 MB freed; at level 80 that is 31-60 min.
        window.findViewById(R.id.window_clear_memory).performClick();
        waitFor("the toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        String toast = texts(ShadowToast.getLatestToast().getView()).get(0);
        // Only the prefix is fixed. The minutes must fall inside the range for 450 MB freed at
        // level 80.
        assertTrue(toast, toast.startsWith("Battery life extended by ") && minutes(toast) >= 31 && minutes(toast) <= 60);

        // Long press: edit mode; a game's badge takes it out of the booster.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        waitForBadge("Sky Runner", View.VISIBLE);
        ((View) findText(grid, "Sky Runner").getParent().getParent()).findViewById(R.id.app_delete).performClick();
        waitFor("the grid without the game", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the name to vanish and the count to fall from 3 to 2, so the
                // adapter and the shown cells agree.
                return findText(grid, "Sky Runner") == null && grid.getAdapter().getCount() == 2;
            }
        });

        // A tap outside first leaves edit mode; Back then closes the window.
        window.findViewById(R.id.empty_view).performClick();
        // With edit mode left, the remaining game's badge goes back to GONE.
        waitForBadge("Block Fall", View.GONE);
        assertFalse(window.isFinishing());
        // Back is sent through onKeyDown after edit mode is already off, so this press closes the
        // window instead of only leaving edit mode.
        window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(window.isFinishing());

        // Next opening: the tip over the clean button; then a tapped game fast-starts.
        open(BoosterDevice.context().getString(R.string.title_clean_app));
        findText(window.getWindow().getDecorView(), "Got it").performClick();
        // "Got it" on the clean tip is what stores cleanGuild as true.
        assertTrue(Prefs.getSharedPreferences().getBoolean("cleanGuild", false));
        View game = (View) findText(grid, "Block Fall").getParent().getParent();
        // The cell's index among the grid's children is used as its position, which holds while
        // every cell is on screen.
        grid.performItemClick(game, grid.indexOfChild(game), 0);
        waitFor("the game launched", new Callable<Boolean>() {
            public Boolean call() {
                return window.isFinishing();
            }
        });
        // The fast start launches the tapped game's package before the window finishes.
        assertEquals("com.stubgames.blockfall", shadowOf(window).getNextStartedActivity().getComponent().getPackageName());
        // Level 80, saving mode: 5 min for the cleaning plus 60-119 for the mode.
        int extended = minutes(((TextView) window.findViewById(R.id.saving_batteryTxt)).getText().toString());
        // 5 + 60 = 65 and 5 + 119 = 124 bound the shown extension.
        assertTrue("" + extended, extended >= 65 && extended <= 124);
    }
}
