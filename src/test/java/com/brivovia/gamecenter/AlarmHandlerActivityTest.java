/*
 * Robolectric tests of the lock-screen notice: each one stores pushed notices through
 * NotificationsPushServiceTest and waits until the last is in status SHOWED. It then turns the
 * screen off, or finds the keyguard locked, and takes the AlarmHandlerActivity intent the app
 * starts. That intent is fed to Robolectric.buildActivity, and the tests check the window flags,
 * the texts, what each button starts and what the DAO and preferences then hold. screenOff and
 * lockScreen read the shared started-activity queue, so each call consumes what it scans.
 */
package com.brivovia.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.service.NotificationsPushServiceTest;
import com.brivovia.gamecenter.util.InstalledGamesHelper;
import com.brivovia.gpndbooster.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The notice over the lock screen: shown when the screen goes off or while it is locked, until closed five times. */
public class AlarmHandlerActivityTest extends AppTestCase {

    @Before
    public void freshStart() throws Exception {
        NotificationsPushServiceTest.newStart();
    }

    /** Turns the screen off; returns the lock-screen message the app then starts, or null. */
    static Intent screenOff() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The service waits half a second before it sends the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // lockScreen idles once more, so anything the message posted runs before the queue is
        // read.
        return lockScreen();
    }

    /**
     * Idles the main looper, then pops started activities until one is AlarmHandlerActivity;
     * intents popped before it are lost, those after it stay queued, and an empty queue gives
     * null.
     */
    static Intent lockScreen() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(AlarmHandlerActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * A null intent, meaning no notice was shown, makes this throw NullPointerException instead of
     * failing an assertion.
     */
    static int code(Intent lockScreen) {
        return ((NotificationsInfo) lockScreen.getParcelableExtra("data")).code;
    }

    /**
     * Polls through waitFor until the DAO returns the notice with this code in status
     * NOTIFICATIONS_STATUS_SHOWED; a notice not yet stored counts as not ready.
     */
    static void waitStored(final int code) {
        waitFor("notice " + code, new Callable<Boolean>() {
            public Boolean call() {
                NotificationsInfo info = BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(code);
                return info != null && info.status == NotificationsPushService.NOTIFICATIONS_STATUS_SHOWED;
            }
        });
    }

    @Test
    public void screenOffShowsTheNoticeOverTheLockScreen() throws Exception {
        NotificationsPushServiceTest.deliver(null, new Intent(InstalledGamesHelper.NOTIFICATION_PUSH_START_SERVICE_TYPE));
        // Notice 3 being stored is the sign the delivered batch is in; the lock screen still opens
        // with notice 1.
        waitStored(3);
        Intent lock = screenOff();
        assertEquals(1, code(lock));

        // setup() takes the activity through create, start and resume, so window flags set in any
        // of those steps are visible below.
        AlarmHandlerActivity card = Robolectric.buildActivity(AlarmHandlerActivity.class, lock).setup().get();
        View screen = card.getWindow().getDecorView();
        int flags = card.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        assertNotNull(findText(screen, "New: Space War"));
        assertNotNull(findText(screen, "A fresh space shooter just landed"));
        // Showing the card stores notice 1 as LOCK_SCREEN_SHOWED.
        assertEquals(NotificationsPushService.NOTIFICATIONS_STATUS_LOCK_SCREEN_SHOWED,
                BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(1).status);

        // Install downloads the game of the notice.
        NotificationsPushServiceTest.bindDownloadService();
        card.findViewById(R.id.btnInstall).performClick();
        assertTrue(card.isFinishing());
        NotificationsPushServiceTest.waitDownloading("com.stubgames.spacewar");
        // gameId 1013 is the same id the Detail page URL carries below, tying both buttons to the
        // notice's game.
        assertEquals("1013", StubServer.queries("/downloadinfo.html").get(0).get("gameId"));

        // Detail unlocks and opens the notice's page.
        card = Robolectric.buildActivity(AlarmHandlerActivity.class, lock).setup().get();
        card.findViewById(R.id.btnDetail).performClick();
        // The started page is looked for only after 300 ms of looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue((card.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        Intent page = shadowOf(card).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(StubServer.baseUrl() + "/notice/1.html?gameId=1013", page.getStringExtra("url"));
        assertTrue(page.getBooleanExtra("screen", false));
        assertTrue(card.isFinishing());
    }

    @Test
    public void tappingAFullPictureNoticeDownloadsTheGameOfItsLink() throws Exception {
        // The link uses the app's own scheme with path down and gameId 1002; type 3 in the pushed
        // JSON gives the full-picture card described below.
        String down = NotificationsPushServiceTest.appScheme() + "down?gameId=1002";
        NotificationsPushServiceTest.deliver(null, NotificationsPushServiceTest.pushed(
                NotificationsPushServiceTest.notice(30, "Big", 0, down).put("type", 3)));
        waitStored(30);
        Intent lock = screenOff();
        assertEquals(30, code(lock));

        // The full-picture card has no buttons: a tap on it downloads the game of the link.
        AlarmHandlerActivity card = Robolectric.buildActivity(AlarmHandlerActivity.class, lock).setup().get();
        NotificationsPushServiceTest.bindDownloadService();
        ((ViewGroup) card.findViewById(R.id.llMsgContent)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(card.isFinishing());
        // The download info request is polled for with waitFor before its query is read.
        waitFor("the download info request", () -> !StubServer.queries("/downloadinfo.html").isEmpty());
        assertEquals("1002", StubServer.queries("/downloadinfo.html").get(0).get("gameId"));
        NotificationsPushServiceTest.waitDownloading("com.stubgames.blockfall");
    }

    @Test
    public void fiveClosesEndTheLockScreenMessages() throws Exception {
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // now anchors the window: valid from one hour (3600000 ms) ago to a day (86400000 ms)
        // ahead and shown all day, so the notice falls inside it whenever the test runs.
        long now = System.currentTimeMillis();
        // A notice inside its daily window while the screen is locked goes to the lock screen at once.
        JSONObject windowed = NotificationsPushServiceTest.notice(20, "Notice 20", 0, "market://details?id=a.b")
                .put("validStartTime", now - 3600000).put("validEndTime", now + 86400000)
                .put("showStartTime", "00:00:00").put("showEndTime", "23:59:59");
        // Six notices, codes 20 to 25; only the first carries a time window, and the loop fills in
        // the other five.
        JSONObject[] notices = {windowed, null, null, null, null, null};
        for (int i = 1; i < notices.length; i++) {
            notices[i] = NotificationsPushServiceTest.notice(20 + i, "Notice " + (20 + i), 0, "market://details?id=a.b");
        }
        NotificationsPushServiceTest.deliver(null, NotificationsPushServiceTest.pushed(notices));
        // 25 is the last code, so waiting for it means all six are stored.
        waitStored(25);
        Intent lock = lockScreen();
        // Trace: i = 0 expects 20, closes it, and the next screen-off brings 21; i = 4 expects 24,
        // and after that fifth close screenOff finds no lock-screen intent, so notice 25 is never
        // shown.
        for (int i = 0; i < 5; i++) {
            assertEquals(20 + i, code(lock));
            AlarmHandlerActivity card = Robolectric.buildActivity(AlarmHandlerActivity.class, lock).setup().get();
            card.findViewById(R.id.ibClose).performClick();
            assertTrue(card.isFinishing());
            lock = screenOff();
        }
        // Each close adds one to this preference; five is where the lock-screen messages stop.
        assertEquals(5, Prefs.getSharedPreferences().getInt("pre_key_screen_msg_close_count", 0));
        assertNull(lock);
    }
}
