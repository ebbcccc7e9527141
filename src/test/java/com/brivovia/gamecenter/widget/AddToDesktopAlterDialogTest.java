/*
 * Drives the main screen menu's "Game mode" entry from the point where no booster shortcut exists
 * to the point where the launcher holds one. The first tap shows AddToDesktopAlterDialog, and its
 * add button leads to an INSTALL_SHORTCUT broadcast for GameBoosterWindowActivity. After
 * BoosterDevice.launcher is given that shortcut, a second tap opens no new dialog and shows the
 * "already added" toast. The first start's shortcut work is awaited and its broadcasts cleared
 * first, so boosterShortcut can match only what the dialog sends.
 */
package com.brivovia.gamecenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BoosterDevice;
import com.brivovia.gamecenter.GameBoosterWindowActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddToDesktopAlterDialogTest extends AppTestCase {

    private static void tapGameMode(MainActivity main) {
        main.findViewById(R.id.actionbar_home_menu).performClick();
        PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
        ((View) findText(menu.getContentView(), main.getString(R.string.game_mode)).getParent()).performClick();
        assertFalse(menu.isShowing());
    }

    /**
     * Returns the target of the first recorded INSTALL_SHORTCUT that opens the booster activity,
     * or null if there is none yet.
     */
    private static Intent boosterShortcut() {
        for (Intent intent : shadowOf(BoosterDevice.context()).getBroadcastIntents()) {
            // The extra is read before the action is checked, so every recorded broadcast is
            // inspected.
            Intent target = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())
                    && GameBoosterWindowActivity.class.getName().equals(target.getComponent().getClassName())) {
                return target;
            }
        }
        return null;
    }

    /** The menu's "Game mode" offers to add the booster shortcut, or says it is there already. */
    @Test
    public void gameModeMenuAddsTheBoosterShortcutOnce() {
        final Application app = BoosterDevice.context();
        BoosterDevice.launcher();
        MainActivity main = startPastGuide();
        waitFor("the shortcut work of the first start", new Callable<Boolean>() {
            public Boolean call() {
                return Prefs.getSharedPreferences().getBoolean("pref_create_shortcut" + Util.getVersionCode(app), false);
            }
        });
        shadowOf(app).clearBroadcastIntents();

        tapGameMode(main);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AddToDesktopAlterDialog && dialog.isShowing());
        dialog.findViewById(R.id.addToDeskTopBtn).performClick();
        assertFalse(dialog.isShowing());
        // The broadcast can arrive after the click returns, so the test polls until it shows up.
        waitFor("the booster shortcut", new Callable<Boolean>() {
            public Boolean call() {
                return boosterShortcut() != null;
            }
        });

        // The launcher now holds it.
        BoosterDevice.launcher(app.getString(R.string.game_short_cut), boosterShortcut().toUri(0));
        tapGameMode(main);
        // The latest dialog is still the first one, so no second dialog was created.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.games_short_cut_added), ShadowToast.getTextOfLatestToast());
    }
}
