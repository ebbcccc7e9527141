/*
 * Drives DownloadAppLoader without an activity. A listener collects each delivered list, and the
 * waits count deliveries while running the main looper. The first load must be empty. After two
 * records are inserted through the DAO, onContentChanged must trigger a second load holding both.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.content.Loader;

import com.brivovia.gamecenter.pojo.DownloadRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadAppLoaderTest {

    @Test
    public void deliversEveryRecordAndReloadsOnContentChange() {
        // Each delivery is appended, so the size counts finished loads.
        final List<List<DownloadRecord>> results = new ArrayList<List<DownloadRecord>>();
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        DownloadAppLoader loader = new DownloadAppLoader(app);
        loader.registerListener(0, new Loader.OnLoadCompleteListener<List<DownloadRecord>>() {
            @Override
            public void onLoadComplete(Loader<List<DownloadRecord>> l, List<DownloadRecord> data) {
                results.add(data);
            }
        });
        // Starting the loader queues the first load, and waitFor runs the looper so the result can
        // be delivered.
        loader.startLoading();
        AppTestCase.waitFor("first load", new Callable<Boolean>() {
            public Boolean call() {
                return results.size() == 1;
            }
        });
        // No records exist yet in this test's database.
        assertTrue(results.get(0).isEmpty());

        // a name with a quote goes through the DAO's escaped SQL unchanged
        app.getBrivoViaDAO().addDownloadRecord(new DownloadRecord("com.stubgames.wordgrid", "Tom's Words", "1.2", 3,
                "http://h/w.apk", "/d/w.apk", "http://h/w.png", "/d/w.png", "sig", 1008, 100, 1, 100, false));
        app.getBrivoViaDAO().addDownloadRecord(new DownloadRecord("com.stubgames.farmtown", "Farm Town", "2.0", 5,
                "http://h/f.apk", "/d/f.apk", "http://h/f.png", "/d/f.png", "sig2", 1012, 200, 3, 200, false));
        // Reports changed content while the loader is started, which makes it load again.
        loader.onContentChanged();
        AppTestCase.waitFor("reload", new Callable<Boolean>() {
            public Boolean call() {
                return results.size() == 2;
            }
        });
        List<DownloadRecord> records = results.get(1);
        assertEquals(2, records.size());
        // The row order is not fixed, so the record is picked by package name.
        DownloadRecord words = records.get(0).pkgName.equals("com.stubgames.wordgrid") ? records.get(0) : records.get(1);
        assertEquals("Tom's Words", words.appName);
        assertEquals(1008, words.gameId);
        assertEquals(1, words.state);
    }
}
