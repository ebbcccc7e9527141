/*
 * Exercises the upgrade check that MainActivity starts and CheckUpgradeService runs against the
 * stub server's /upgrade.html. The automatic test moves the main looper past the start delays and
 * checks that the version code is sent and the upgrade dialog appears. It then checks that another
 * automatic check within a day is skipped, and that confirming downloads the client's own APK and
 * opens the installer. The menu test first sees the latest-version toast when the installed
 * version code is 2. It then replaces the stub with a server answering status 500 in its body and
 * expects the failure toast.
 */
package com.brivovia.gamecenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import com.brivovia.gamecenter.DownloadTestCase;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gpndbooster.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class CheckUpgradeServiceTest extends DownloadTestCase {

    /**
     * Counts raw requests at /upgrade.html; runCheck waits for the count to pass the value taken
     * before, so each new check is seen even after earlier ones.
     */
    private static int checks() {
        return StubServer.received("/upgrade.html").size();
    }

    /** Runs the check that the activity started and waits for the server's answer. */
    private static void runCheck(int before) {
        runStartedService(CheckUpgradeService.class);
        waitFor("the check", () -> checks() > before);
        idle();
    }

    private static void menuCheck(MainActivity main) {
        main.findViewById(R.id.actionbar_home_menu).performClick();
        tap(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), "Check for updates");
    }

    @Test
    public void automaticCheckAfterStartThenUpgrade() throws Exception {
        // A zero timestamp lies far in the past, so the first automatic check is made.
        Prefs.putObj("pref_last_reject_upgrade_timestamp", 0L);
        setNetwork(true);
        startDownloadService();
        MainActivity main = startMain();
        // 5 s after the start; on a version's first start 5 min later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        runCheck(0);
        // The running client sends its version code "1" as vc.
        assertEquals("1", StubServer.queries("/upgrade.html").get(0).get("vc"));
        waitFor("the upgrade dialog", () -> texts(dialog()).contains("Faster boosting and a new home page"));
        assertTrue(texts(dialog()).contains("Later"));

        // an automatic check within a day of the last is not made; a later one is
        main.startCheckUpgrade(2);
        runStartedService(CheckUpgradeService.class);
        Thread.sleep(1000);
        // The service ran but no request followed, because the last rejection timestamp set above
        // is too recent.
        assertEquals(1, checks());
        // 25 hours back is past one day, so this automatic check is made and runCheck(1) waits for
        // the second request.
        Prefs.putObj("pref_last_reject_upgrade_timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        main.startCheckUpgrade(2);
        runCheck(1);

        // Upgrade: the client's own APK is downloaded and handed to the installer
        dialog().findViewById(R.id.tv_confirm).performClick();
        // Confirming starts the service again, this time for the download of the client's own
        // package.
        runStartedService(CheckUpgradeService.class);
        waitForState(app().getPackageName(), 3);
        waitFor("the installer", () -> shadowOf(app()).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app()).peekNextStartedActivity().getAction()));
        // The installer receives the downloaded file, named after the package and version code 2.
        assertTrue(shadowOf(app()).getNextStartedActivity().getData().getPath().endsWith("com.brivovia.gpndbooster.2.apk"));
    }

    @Test
    public void checkFromTheMenu() throws Exception {
        setNetwork(true);
        startDownloadService();
        // the installed client is the server's latest
        PackageInfo own = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        // The package manager's record is reinstalled with version code 2, so the query sends vc=2
        // and the answer reports no newer version.
        own.versionCode = 2;
        shadowOf(app().getPackageManager()).installPackage(own);
        MainActivity main = startMain();
        int before = checks();
        menuCheck(main);
        assertTrue(texts(dialog()).contains("Checking for updates…"));
        runCheck(before);
        assertEquals("2", StubServer.queries("/upgrade.html").get(before).get("vc"));
        assertEquals("You already have the latest version", ShadowToast.getTextOfLatestToast());

        // a backend that fails: an answer without the version fields
        StubServer.stop();
        // Binds the same PORT the stub used, so the app's requests reach this server without other
        // changes.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        failing.createContext("/", exchange -> {
            // Valid JSON sent with HTTP 200 but without the version fields, so the failure must be
            // detected from the body, not the status.
            byte[] answer = "{\"status\":500}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        failing.start();
        try {
            menuCheck(main);
            runStartedService(CheckUpgradeService.class);
            waitFor("the failure", () -> "Update check failed".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stops the failing server before restarting the stub on the same port, so later tests
            // find the stub there.
            failing.stop(0);
            StubServer.start(PORT);
        }
    }
}
