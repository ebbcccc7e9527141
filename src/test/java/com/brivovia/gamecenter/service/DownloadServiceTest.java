/*
 * Runs DownloadService end to end against the stub server, covering ranged downloads of APKs and
 * OBB data packs and the notifications they post. It also covers the home list's download button
 * labels, pausing, resuming, retries after errors, the Wi-Fi rules and records that survive a
 * restart of the service. Each download is followed through its record's state number and
 * downloaded byte count. The server's received Range values show how each file was fetched. A
 * lowered stub file rate keeps a download running long enough to pause or cut it. The @After hook
 * restores full speed so a slowed server never carries into the next test.
 */
package com.brivovia.gamecenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.brivovia.gamecenter.DownloadTestCase;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.widget.DownloadButton2;
import com.brivovia.gpndbooster.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** The tests share the app's statics (database, preferences), so each has games of its own. */
public class DownloadServiceTest extends DownloadTestCase {

    @After
    public void fullSpeed() {
        // A rate of 0 means full speed, the same value each test sets after its slowed steps.
        StubServer.setFileRate(0);
    }

    /**
     * One entry per request for package_versionCode.apk; for ranged files each entry is the
     * request's Range value, as in "bytes=0-102399".
     */
    private static List<String> ranges(String pkg, int versionCode) {
        return StubServer.received("/files/" + pkg + "_" + versionCode + ".apk");
    }

    /**
     * Finds the DownloadButton2 placed near the given text on screen, which is the button of that
     * game's row.
     */
    private static DownloadButton2 button(View screen, String app) {
        return near(screen, app, DownloadButton2.class);
    }

    @Test
    public void downloadFromTheHomeListThenInstall() throws Exception {
        List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
        // Records every MediaPlayer created, so the finish sound can be found later; the list is
        // synchronized because the listener and the test share it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Names a file descriptor by its offset, so the data source built from the raw resource
        // here compares equal to the one the app builds when it plays the sound.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        AssetFileDescriptor sound = app().getResources().openRawResourceFd(R.raw.finish);
        DataSource finish = DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
        // Gives the shadow player media info for the sound so it can prepare and play; the 600000
        // ms length keeps it playing while the test checks.
        ShadowMediaPlayer.addMediaInfo(finish, new ShadowMediaPlayer.MediaInfo(600000, 0));
        setNetwork(true);
        startDownloadService();
        // 60 KiB per second keeps the download slow enough for the progress notification and the
        // Pause label to be seen.
        StubServer.setFileRate(60 * 1024);
        MainActivity main = startMain();
        View screen = main.getWindow().getDecorView();
        String sky = "com.stubgames.skyrunner";
        button(screen, "Sky Runner").performClick();
        // The pattern accepts one or two digits before the percent sign, with the first digit from
        // 1 to 9, so 1% to 99% but not 0% or 100%.
        waitFor("progress", () -> notifications().toString().matches(".*Sky Runner: [1-9][0-9]?%.*"));
        waitFor("the pause button", () -> text(button(screen, "Sky Runner")).equals("Pause"));
        waitFor("done", () -> notifications().contains("Sky Runner: Download succeed, click to install."));
        waitForState(sky, 3);
        String apk = record(sky).appDestPath;
        assertEquals(184320, new File(apk).length());
        // The 184320-byte file arrives in two ranges: the first 102400 bytes, then bytes 102400 to
        // 184319, the remaining 81920 bytes.
        assertEquals("[bytes=0-102399, bytes=102400-184319]", ranges(sky, 231).toString());
        waitFor("the finish sound", () -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals(finish, shadowOf(players.get(0)).getDataSource());
        assertEquals("Install", text(button(screen, "Sky Runner")));
        button(screen, "Sky Runner").performClick();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, install.getData().getPath());
        // the system reports the install with PACKAGE_ADDED alone: the button opens the game
        install(app(), sky, "Sky Runner", 231, null);
        // The package was just registered as installed with version 231, and only this
        // PACKAGE_ADDED broadcast tells the app about it.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + sky)));
        waitFor("the open button", () -> text(button(screen, "Sky Runner")).equals("Open"));
    }

    @Test
    public void hostWithoutRangeAndServerError() throws Exception {
        setNetwork(true);
        DownloadService service = startDownloadService().get();
        // a host that answers the ranged request with the whole file (200)
        String ninja = "com.stubgames.ninjadash";
        String plain = "/plain/" + ninja + "_104.apk";
        // The "/plain/" path serves the whole file and ignores Range, so a single request yields
        // all 174080 bytes.
        download(service, "Ninja Dash", ninja, 104, plain);
        waitForState(ninja, 3);
        assertEquals(1, StubServer.received(plain).size());
        assertEquals(174080, new File(record(ninja).appDestPath).length());

        // a data-pack game from the same host: its OBB file, then its APK, each into its own file
        String pack = "com.stubgames.rallykings.plain";
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + pack + "/main.150.com.stubgames.rallykings.obb");
        obb.getParentFile().mkdirs();
        List<ObbRecord> obbs = new ArrayList<ObbRecord>();
        obbs.add(new ObbRecord(pack, StubServer.baseUrl() + "/plain/" + obb.getName(), obb.getAbsolutePath(), "plain", 0, 0, 0));
        service.startDownloadTask("Rally Kings", pack, "1.5.0", 150, StubServer.baseUrl() + "/plain/com.stubgames.rallykings_150.apk",
                "", "", 1009, 235520, 204800 + 235520, obbs, false);
        // The total passed above is the OBB's 204800 bytes plus the APK's 235520, the two sizes
        // checked once the download ends.
        waitForState(pack, 3);
        assertEquals(204800, obb.length());
        assertEquals(235520, new File(record(pack).appDestPath).length());

        // the connection drops part way and the host stays away: the read error ends in retries and
        // a failure, not a stalled download; resumed once the host is back, it fetches the whole file
        String hoop = "com.stubgames.hoopshot";
        String hoopPlain = "/plain/" + hoop + "_110.apk";
        // Slowed so the download is part way through the file when the server is stopped.
        StubServer.setFileRate(40 * 1024);
        download(service, "Hoop Shot", hoop, 110, hoopPlain);
        waitForBytes(hoop);
        // Stopping the server cuts the open connection and keeps the host away until the download
        // gives up with state 4.
        StubServer.stop();
        try {
            waitForState(hoop, 4);
        } finally {
            // Restarted in the finally block so the later steps and tests have a server even if
            // the wait fails.
            StubServer.start(PORT);
            StubServer.setFileRate(0);
        }
        service.resumeDownloadTask(hoop, 110);
        waitForState(hoop, 3);
        // Two requests: the cut one and the resumed one; since the host ignores Range, the resume
        // fetches the whole 133120-byte file again.
        assertEquals(2, StubServer.received(hoopPlain).size());
        assertEquals(133120, new File(record(hoop).appDestPath).length());

        // a file the server does not have: tried ten times more, then failed
        String gone = "com.stubgames.gone";
        download(service, "Gone", gone, 1);
        waitForState(gone, 4);
        // Eleven requests are the first try plus ten retries.
        assertEquals(11, ranges(gone, 1).size());
        waitFor("failed", () -> notifications().contains(
                "Gone: Download failed, make sure you are connected to the internet and retry."));
        // retry
        service.resumeDownloadTask(gone, 1);
        // Resuming runs another full round of 11, making 22 in all, and ends in state 4 again.
        waitFor("the retries", () -> ranges(gone, 1).size() == 22);
        waitForState(gone, 4);
    }

    @Test
    public void wifiRules() throws Exception {
        setNetwork(true);
        DownloadService service = startDownloadService().get();
        StubServer.setFileRate(40 * 1024);
        View screen = startMain().getWindow().getDecorView();
        String farm = "com.stubgames.farmtown";
        button(screen, "Farm Town").performClick();
        waitForBytes(farm);
        button(screen, "Farm Town").performClick();
        waitForState(farm, 2);
        assertEquals("Resume", text(button(screen, "Farm Town")));
        // Request count and byte count are taken at the pause, so later growth in either would
        // show.
        int requests = ranges(farm, 601).size();
        long done = record(farm).getTotalDownloadedBytes();
        // paused: nothing more is fetched (the task's thread looks every 500 ms whether to end)
        Thread.sleep(1200);
        assertEquals(requests, ranges(farm, 601).size());
        assertEquals(done, record(farm).getTotalDownloadedBytes());
        // resuming on mobile data asks first
        setNetwork(false);
        StubServer.setFileRate(0);
        button(screen, "Farm Town").performClick();
        assertTrue(texts(dialog()).contains("You are not on Wi-Fi. Download over mobile data?"));
        // While the dialog is open the record stays in state 2, the state the Resume label showed;
        // only Yes starts the download.
        assertEquals(2, record(farm).state);
        tap(dialog(), "Yes");
        waitForState(farm, 3);

        // a data package download stops when the network goes and goes on when Wi-Fi is back
        setNetwork(true);
        StubServer.setFileRate(40 * 1024);
        String rally = "com.stubgames.rallykings";
        // Starts the data-pack game by its id, 1009, the id given to Rally Kings in the previous
        // test.
        service.startDownloadTaskByGameId(1009, true);
        waitForBytes(rally);
        // A null network means no connection at all, which must pause the download rather than
        // fail it.
        setNetwork(null);
        waitForState(rally, 2);
        assertEquals(2, record(rally).getDownloadNpk());
        Thread.sleep(1200);
        StubServer.setFileRate(0);
        setNetwork(true);
        // Returning to Wi-Fi shows this toast and resumes the download without asking.
        assertEquals("Reconnected,go on downloading", ShadowToast.getTextOfLatestToast());
        waitForState(rally, 3);
        // The finished byte count covers both files of the pack, 204800 + 235520 = 440320.
        assertEquals(204800 + 235520, record(rally).getTotalDownloadedBytes());
    }

    @Test
    public void recordsComeBackAfterARestart() throws Exception {
        setNetwork(true);
        ServiceController<DownloadService> controller = startDownloadService();
        DownloadService service = controller.get();
        String castle = "com.stubgames.castleguard";
        String empire = "com.stubgames.empireage";
        download(service, "Castle Guard", castle, 125);
        waitForState(castle, 3);
        StubServer.setFileRate(40 * 1024);
        download(service, "Empire Age", empire, 273);
        waitForBytes(empire);
        service.pauseDownloadTask(empire, 273);
        long done = record(empire).getTotalDownloadedBytes();
        // Destroying the service ends it, so the service started next must rebuild its records
        // from stored data.
        controller.destroy();

        DownloadService restarted = startDownloadService().get();
        waitFor("the records", () -> restarted.getDownloadRecord(castle, 125) != null
                && restarted.getDownloadRecord(empire, 273) != null);
        assertEquals(3, restarted.getDownloadRecord(castle, 125).state);
        assertEquals(2, restarted.getDownloadRecord(empire, 273).state);
        // The paused record keeps its byte count across the restart, and resuming completes the
        // 286720-byte file.
        assertEquals(done, restarted.getDownloadRecord(empire, 273).getTotalDownloadedBytes());
        StubServer.setFileRate(0);
        restarted.resumeDownloadTask(empire, 273);
        waitForState(empire, 3);
        assertEquals(286720, new File(record(empire).appDestPath).length());
    }
}
