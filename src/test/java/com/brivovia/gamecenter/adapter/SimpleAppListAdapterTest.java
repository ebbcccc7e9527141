/*
 * Checks the paged app list adapter: setAppList with page 1 replaces its rows, while a later page
 * appends to them. Each row built through getView shows its app's name, formatted size and
 * download count. A row passed back as the recycled view is reused and filled with the new app.
 */
package com.brivovia.gamecenter.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivovia.gamecenter.model.App;
import com.brivovia.gpndbooster.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleAppListAdapterTest {

    private static App app(String pkg, String name, int gameId, int size, int downloads) {
        App app = new App();
        app.setAppId(pkg);
        app.setAppName(name);
        app.setGameId(gameId);
        app.setPackageSize(size);
        app.setDownloadCount(downloads);
        app.setDownloadUrl("http://localhost/" + pkg + ".apk");
        return app;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void firstPageReplacesLaterPagesAppendAndRowsShowTheirApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        SimpleAppListAdapter adapter = new SimpleAppListAdapter(activity);
        list.setAdapter(adapter);

        adapter.setAppList(Arrays.asList(app("com.stubgames.skyrunner", "Sky Runner", 1001, 1536, 950),
                app("com.stubgames.blockfall", "Block Fall", 1002, 12900000, 12345)), 1);
        adapter.setAppList(Arrays.asList(app("com.stubgames.spacewar", "Space War", 1013, 0, 5)), 2);
        // Page 1 gave two apps and page 2 appended one, so the count is 3 and the third item is
        // game 1013.
        assertEquals(3, adapter.getCount());
        assertEquals(1013, adapter.getItem(2).getGameId());

        View row = adapter.getView(1, null, list);
        assertEquals("Block Fall", text(row, R.id.app_name));
        // A size of 12900000 shows as 12.3MB and 12345 downloads as 12.3K, each with one decimal.
        assertEquals("12.3MB", text(row, R.id.app_size));
        assertEquals("12.3K", text(row, R.id.app_download_count));
        // a recycled row shows the new app; a size of 0 is hidden
        assertSame(row, adapter.getView(2, row, list));
        assertEquals("Space War", text(row, R.id.app_name));
        assertEquals(View.GONE, row.findViewById(R.id.app_size).getVisibility());

        // a refresh loads page 1 again
        adapter.setAppList(Arrays.asList(app("com.stubgames.hoopshot", "Hoop Shot", 1011, 2048, 1)), 1);
        // Page 1 again drops all three earlier rows, leaving only Hoop Shot.
        assertEquals(1, adapter.getCount());
        assertEquals("Hoop Shot", text(adapter.getView(0, row, list), R.id.app_name));
    }
}
