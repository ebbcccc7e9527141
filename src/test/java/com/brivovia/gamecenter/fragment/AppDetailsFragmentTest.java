/*
 * Opens a game's details from the home tab's daily-three panel and checks the header fields, the
 * editor's reason and the download button. It then taps the first game of the editor's choice row,
 * which loads that game into the same activity. The name is read before the tap, so the test can
 * wait for it and then check that the reason panel is hidden for a page not opened from the daily
 * three.
 */
package com.brivovia.gamecenter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.StoreTestCase;
import com.brivovia.gamecenter.widget.SmallRatingBar;
import com.brivovia.gpndbooster.R;

import org.junit.Test;

/** App details, from the home tab's daily-three panel, then from its editor's choice row. */
public class AppDetailsFragmentTest extends StoreTestCase {

    /**
     * Reads the text of the TextView with the given id on the details page.
     */
    static String text(AppDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsFromTheDailyThree() {
        MainActivity main = startMain();
        main.findViewById(R.id.daily_icon1).performClick();
        final AppDetailsActivity details = next(main, AppDetailsActivity.class);
        waitForDetails(details, "Turbo Drift");
        // The icon and the editor's choice row load separately from the text fields, so both are
        // awaited before any assertion.
        waitFor("the icon and the editor's choice row", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) details.findViewById(R.id.app_image)).getDrawable() != null
                        && ((ViewGroup) details.findViewById(R.id.editor_horizontal_layout)).getChildCount() > 0;
            }
        });
        assertEquals(4.6, ((SmallRatingBar) details.findViewById(R.id.app_rating)).getRating(), 0.01);
        assertEquals("Free", text(details, R.id.app_status));
        assertEquals("1.5M", text(details, R.id.app_download_count));
        // The size is shown in KB with one decimal place, as in 260.0KB.
        assertEquals("260.0KB", text(details, R.id.app_size));
        // Opened from the daily three, the page shows the editor's reason.
        assertEquals(View.VISIBLE, details.findViewById(R.id.editor_rason_layout).getVisibility());
        assertEquals("Drift through neon streets", text(details, R.id.editor_rason));
        assertEquals("Download", text(details, R.id.app_download_btn));

        // A game of the editor's choice row replaces the page with its own.
        ViewGroup row = (ViewGroup) details.findViewById(R.id.editor_horizontal_layout);
        // The first row entry is used; its name is captured before the tap because the page is
        // replaced in place and is awaited by that name.
        View first = row.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.editor_choice_item_tv)).getText().toString();
        first.findViewById(R.id.editor_choice_item_image).performClick();
        waitForDetails(details, name);
        // The replacing page shows an "Editor's choice" label somewhere in the window and hides
        // the reason panel.
        assertNotNull(findText(details.getWindow().getDecorView(), "Editor's choice"));
        assertEquals(View.GONE, details.findViewById(R.id.editor_rason_layout).getVisibility());
    }
}
