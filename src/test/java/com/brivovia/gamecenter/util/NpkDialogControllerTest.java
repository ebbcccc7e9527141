/*
 * Tests the download dialog of a game that also needs a separate data (OBB) file. With the network
 * off, choosing Wi-Fi only queues the download; turning the network on completes both files at the
 * expected sizes and paths. The data file is then cancelled and the game marked installed. A
 * package-change broadcast follows, after which the dialog offers only the data, and downloading
 * it ends with a completion toast.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;
import java.util.List;

import com.brivovia.gamecenter.DownloadTestCase;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.service.DownloadService;
import com.brivovia.gamecenter.widget.DownloadButton2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class NpkDialogControllerTest extends DownloadTestCase {
    private static final String RALLY = "com.stubgames.rallykings";
    /**
     * The data file is named main.<version>.<package>.obb, with version 150 to match the cancel
     * and install below.
     */
    private static final String OBB = "main.150." + RALLY + ".obb";

    private static DownloadButton2 rally(View screen) {
        return near(screen, "Rally Kings", DownloadButton2.class);
    }

    @Test
    public void gameAndDataDownloads() throws Exception {
        setNetwork(false);
        DownloadService service = startDownloadService().get();
        MainActivity main = startMain();
        View screen = main.getWindow().getDecorView();
        rally(screen).performClick();
        List<String> texts = texts(dialog());
        // The sizes match the byte counts checked later: 230 × 1024 = 235520 and 200 × 1024 =
        // 204800.
        assertTrue(texts.toString(), texts.contains("Game package (230.0KB)") && texts.contains("Game data (200.0KB)")
                && texts.contains("Download now"));
        // Wi-Fi only: kept until Wi-Fi is there
        tap(dialog(), "Wi-Fi only");
        // The null check short-circuits, so getDownloadNpk is only read once the record exists.
        waitFor("the queued download", () -> record(RALLY) != null && record(RALLY).getDownloadNpk() == 3);
        assertEquals("1009", StubServer.queries("/index/9pk.html").get(0).get("gameId"));
        // With no network nothing is fetched yet, not even the data file.
        assertTrue(StubServer.received("/files/" + OBB).isEmpty());
        setNetwork(true);
        waitForState(RALLY, 3);
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + RALLY + "/" + OBB);
        assertEquals(204800, obb.length());
        assertEquals(235520, new File(record(RALLY).appDestPath).length());
        List<ObbRecord> obbs = app().getBrivoViaDAO().loadObbListByPkgname(RALLY);
        // The OBB row records the file's final path and reaches state 3, like the game record.
        assertEquals(obb.getPath(), obbs.get(0).getObbDestPath());
        assertEquals(3, obbs.get(0).getState());

        // the game installed and its data gone: the data alone, with the downloads open
        service.cancelDownloadTask(RALLY, 150);
        // Lets the cancellation run before checking that the data file was deleted.
        idle();
        assertFalse(obb.exists());
        install(app(), RALLY, "Rally Kings", 150, null);
        // Announces the change for RALLY on the local broadcast bus, with the package name as an
        // extra.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("com.brivovia.gamecenter.eventbus.EventBus.packagechange").putExtra("PACKAGE_NAME", RALLY));
        openAppManager(main);
        rally(screen).performClick();
        texts = texts(dialog());
        // With the game installed, only the data is offered.
        assertFalse(texts.toString(), texts.contains("Game package (230.0KB)"));
        tap(dialog(), "Download now");
        waitFor("the toast", () -> "Rally Kings's data files download completed".equals(ShadowToast.getTextOfLatestToast()));
        // The data file is downloaded again at its full 204800 bytes.
        assertEquals(204800, obb.length());
    }
}
