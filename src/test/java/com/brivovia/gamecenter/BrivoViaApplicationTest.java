/*
 * Tests the application's start-up against the stub server. The first run must create a UUID, post
 * the device specs to /init.html once, start and bind the download service, start
 * HttpServerService, and send the installed packages to the game check. A second onCreate on the
 * same instance must keep the UUID and must not post to /init.html again.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.fastdownload.HttpServerService;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.service.DownloadService;

import org.junit.Test;

import stubserver.StubServer;

public class BrivoViaApplicationTest extends AppTestCase {

    @Test
    public void startUp() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        BrivoViaDAO dao = app.getBrivoViaDAO();
        // a download the previous process left running, and an installed game
        dao.addDownloadRecord(new DownloadRecord("com.stubgames.skyrunner", "Sky Runner", "2.3.1", 231,
                "http://127.0.0.1:1/a.apk", "/sdcard/a.apk", "", "", "s", 1001, 100, 1, 100, false));
        PackageInfo game = new PackageInfo();
        game.packageName = "com.stubgames.farmtown";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(app.getPackageManager()).installPackage(game);

        // waitFor runs the main looper until the preference flag shows the device-spec post has
        // finished.
        waitFor("the device specs", () -> Prefs.getSharedPreferences().getBoolean("pref_posted_device_specs", false));
        String uuid = Prefs.getSharedPreferences().getString("pref_uuid", null);
        assertNotNull(uuid);
        assertEquals(1, StubServer.received("/init.html").size());
        assertEquals(uuid, StubServer.queries("/init.html").get(0).get("uuid"));
        // The raw request carries the model Robolectric reports.
        assertTrue(StubServer.received("/init.html").get(0).contains("model=robolectric"));

        List<String> started = new ArrayList<String>();
        waitFor("the delayed start-up work", () -> {
            // The lambda reruns on every poll, so the list is rebuilt from all services started so
            // far.
            started.clear();
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                started.add(intent.getComponent().getClassName());
            }
            // The start-up work runs later, so this waits until both HttpServerService has started
            // and the game check has named the installed package.
            return started.contains(HttpServerService.class.getName())
                    && StubServer.received("/tclient/checkappisgame.html").toString().contains(game.packageName);
        });
        assertTrue(started.toString(), started.contains(DownloadService.class.getName()));
        // The app binds a connection, which DownloadTestCase.startDownloadService later feeds the
        // service's binder.
        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);
        // Start-up has moved the left-over record to state 2.
        assertEquals(2, dao.getDownloadRecordByPkgName("com.stubgames.skyrunner").state);
        assertTrue(app.getBrivoViaPkgsDAO(false).existsPkgName("com.stubgames.skyrunner"));

        // The next start of the process keeps the UUID and posts nothing again.
        app.onCreate();
        // Changes the record so the wait below can only pass once the second start has set state 2
        // again.
        dao.updateDownloadRecord("com.stubgames.skyrunner", 231, 0, 0, 100, 100, 1);
        waitFor("the second start", () -> dao.getDownloadRecordByPkgName("com.stubgames.skyrunner").state == 2);
        assertEquals(uuid, Prefs.getSharedPreferences().getString("pref_uuid", null));
        assertEquals(1, StubServer.received("/init.html").size());
    }
}
