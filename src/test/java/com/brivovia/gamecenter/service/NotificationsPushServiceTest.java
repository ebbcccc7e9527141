/*
 * Drives the push-notice service end to end under Robolectric against a stub server. A broadcast
 * goes through the manifest's receiver, the queued service start is read back with started or
 * startedCommand, and a ServiceController then runs that command by hand. Helpers build push
 * payloads (pushed, notice), find shown notifications by ticker text and read a notice's status
 * from the app's DAO. freshStart resets cached prefs, the notices table and the stub server before
 * each test. The app does its work off the test's thread, so results are polled with waitFor
 * rather than asserted right after a command.
 */
package com.brivovia.gamecenter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brivovia.gamecenter.AppDetailsActivity;
import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.FeatureDetailsActivity;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.NotificationDirectActivity;
import com.brivovia.gamecenter.OpenMarketActivity;
import com.brivovia.gamecenter.WebViewActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.db.NotificationDAO;
import com.brivovia.gamecenter.gcm.GCMIntentService;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.util.InstalledGamesHelper;
import com.brivovia.gpndbooster.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.StubServer;

/** Push notices: polled from the server or pushed, stored, scheduled, shown, and routed on a tap. */
public class NotificationsPushServiceTest extends AppTestCase {

    /**
     * Each test is a new install of the app in this JVM: Prefs must not read the preferences it
     * cached for the previous test's app, the database (one per JVM) keeps no notices, and the
     * server forgets what it was sent.
     */
    @Before
    public void freshStart() throws Exception {
        // newStart is public and static, so other test classes can call the same reset without
        // running this class's @Before.
        newStart();
    }

    public static void newStart() throws Exception {
        // The mPrefs field is static, so set takes a null target; clearing it drops the
        // preferences cached for the previous test's application.
        Field cached = Prefs.class.getDeclaredField("mPrefs");
        cached.setAccessible(true);
        cached.set(null, null);
        // The helper is one instance per JVM, so its notices table outlives each test; a delete
        // with a null where-clause removes every row.
        BrivoViaDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .delete(NotificationDAO.NOTIFICATIONS_TABLE_NAME, null, null);
        // After the reset, checks such as received(...).get(0) or size() == 2 count only the
        // requests made by the current test.
        StubServer.reset();
    }

    /** The next start of the push service that the app asked for (other services skipped), or null. */
    static Intent startedCommand() {
        return started(NotificationsPushService.class);
    }

    /**
     * getNextStartedService removes each intent it returns, so starts of other services met on the
     * way are consumed, and a later call will not see the intent returned here.
     */
    static Intent started(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // The queue ran empty without a start of the given service; deliver turns this null into a
        // failed assertion.
        return null;
    }

    /**
     * Sends the broadcast as the app does; the manifest's receiver hands it to the push service,
     * which is created by the host (the given controller, or a new one) and runs the command.
     */
    public static ServiceController<NotificationsPushService> deliver(ServiceController<NotificationsPushService> service,
            Intent broadcast) {
        // The broadcast is only queued on the main looper; idling it runs the receiver, which just
        // asks for a service start that nothing runs until the controller below does.
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = startedCommand();
        assertNotNull("the receiver starts the push service", start);
        // With no controller a new service is built around the receiver's intent, created and
        // started with start id 1.
        if (service == null) {
            return Robolectric.buildService(NotificationsPushService.class, start).create().startCommand(0, 1);
        }
        // An existing controller keeps its created service, swaps in the new intent and runs
        // onStartCommand with start id 2; the ids are fixed here, not counted.
        return service.withIntent(start).startCommand(0, 2);
    }

    /** A push message as the push channel hands it to the app, with the notices given. */
    public static Intent pushed(JSONObject... notices) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject n : notices) {
            list.put(n);
        }
        // total equals the array length, so two notices give total 2; the whole object travels as
        // one string extra under the key notifictionsData.
        JSONObject data = new JSONObject().put("type", "gcmmsg").put("total", list.length()).put("noticelist", list);
        return new Intent(NotificationsPushService.NOTIFICATION_GCM_TYPE).putExtra("notifictionsData", data.toString());
    }

    /** A plain notice shown at displayTime (0 = now). */
    public static JSONObject notice(int msgId, String title, long displayTime, String url) throws Exception {
        // The summary is the title plus an exclamation mark, so a title of Seen gives the summary
        // Seen!.
        return new JSONObject().put("msgId", msgId).put("typeId", 0).put("title", title).put("summary", title + "!")
                .put("displayTime", displayTime).put("targetLocation", url).put("type", 0);
    }

    /** Creates the download service as the host would, and connects it to the app's binding. */
    public static void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService downloads = Robolectric.buildService(DownloadService.class).create().get();
        // The returned value is not used; the loop below then hands each connection recorded on
        // the application shadow the binder of the DownloadService built above.
        BrivoViaApplication.getInstance().getBoundDownloadService();
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceConnected(new ComponentName(app, DownloadService.class), downloads.onBind(null));
        }
    }

    public static void waitDownloading(final String pkg) {
        waitFor(pkg + " downloading", new Callable<Boolean>() {
            public Boolean call() {
                // The download counts as started once the DAO holds a download record for the
                // package.
                return BrivoViaApplication.getInstance().getBrivoViaDAO().getDownloadRecordByPkgName(pkg) != null;
            }
        });
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static Notification shown(String title) {
        for (Notification n : notifications().getAllNotifications()) {
            // Matching is by ticker text, not title; contentEquals also accepts a ticker that is
            // another CharSequence type, and the first match wins.
            if (title.contentEquals(n.tickerText)) {
                return n;
            }
        }
        return null;
    }

    public static void waitShown(final String title) {
        waitFor(title, new Callable<Boolean>() {
            public Boolean call() {
                return shown(title) != null;
            }
        });
    }

    static int status(int code) {
        // The code is the notice's msgId; the returned status is compared with the
        // NOTIFICATIONS_STATUS_ constants, and if no stored notice has that code the lookup gives
        // null and this line throws.
        return BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(code).status;
    }

    static View apply(RemoteViews views) {
        // Inflating the RemoteViews gives a real view tree, so tests can look up children by id
        // and read their text and visibility.
        return views.apply(RuntimeEnvironment.getApplication(), null);
    }

    /** The app's own link scheme, read from the service's string constants: the one besides market:// and http://. */
    public static String appScheme() throws Exception {
        // The scheme is found among the service's string constants, so the bytes of its own .class
        // resource are read whole.
        InputStream in = NotificationsPushService.class.getResourceAsStream("NotificationsPushService.class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        // A constant-pool string: tag 1, two length bytes, the text.
        Matcher m = Pattern.compile("\\x01\\x00([\\x00-\\x7f])([a-z0-9]+://)").matcher(new String(out.toByteArray(), "ISO-8859-1"));
        while (m.find()) {
            if (m.group(1).charAt(0) == m.group(2).length() && !m.group(2).equals("market://") && !m.group(2).equals("http://")) {
                return m.group(2);
            }
        }
        throw new AssertionError("no app scheme");
    }

    @Test
    public void startBroadcastPollsShowsTheNoticesAndTheAlarmPollsAgain() throws Exception {
        // The start broadcast makes the service poll the stub server, whose reply supplies the
        // three notices checked below.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<NotificationsPushService> service = deliver(null,
                new Intent(InstalledGamesHelper.NOTIFICATION_PUSH_START_SERVICE_TYPE));
        waitFor("the three notices with their pictures", new Callable<Boolean>() {
            public Boolean call() {
                // The wait needs both all three notifications and the big content view of Rally
                // Kings HD, which the later download checks inflate.
                Notification big = shown("Rally Kings HD");
                return notifications().size() == 3 && big != null && big.bigContentView != null;
            }
        });
        // The poll carried the installed apps.
        assertTrue(new JSONObject(StubServer.received("/tclient/getnoticelist.html").get(0)).has("applist"));
        // Codes 1 to 3 are the msgIds of the polled notices; each must already be marked showed.
        for (int code = 1; code <= 3; code++) {
            assertEquals(NotificationsPushService.NOTIFICATIONS_STATUS_SHOWED, status(code));
        }

        // With icon: title and text; a tap opens the web page.
        Notification icon = shown("New: Space War");
        View view = apply(icon.contentView);
        assertEquals("A fresh space shooter just landed", ((TextView) view.findViewById(R.id.tvNotifText)).getText().toString());
        // A notice with no recommended icons keeps its text and hides the icon row.
        assertEquals(View.GONE, view.findViewById(R.id.notification_icons).getVisibility());
        // getSavedIntent gives the intent wrapped by the PendingIntent without firing it.
        Intent tap = shadowOf(icon.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(StubServer.baseUrl() + "/notice/1.html?gameId=1013", tap.getStringExtra("url"));
        // Notice 1 becomes clicked only once the target activity is created with the tap intent,
        // not when the notification is built.
        Robolectric.buildActivity(WebViewActivity.class, tap).create();
        assertEquals(NotificationsPushService.NOTIFICATIONS_STATUS_CLICKED, status(1));

        // Recommended icons instead of the text, in the fixed slot of show type 1.
        Notification icons = notifications().getNotification(1008613);
        assertEquals("Weekend sale", icons.tickerText.toString());
        view = apply(icons.contentView);
        // Here the icons take the text's place: the icon row is visible and the text view gone.
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_icons).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.tvNotifText).getVisibility());

        // Big picture with a Download button, which downloads the game of the page with its data.
        Notification big = shown("Rally Kings HD");
        view = apply(big.bigContentView);
        assertEquals(View.VISIBLE, view.findViewById(R.id.notify_download).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.small_icon).getVisibility());
        // This notice sits in slot 1008611 or 1008612, whichever holds it; the download
        // PendingIntent uses that slot as its request code.
        int slot = notifications().getNotification(1008611) == big ? 1008611 : 1008612;
        // FLAG_NO_CREATE returns the PendingIntent already registered with the same request code
        // and an equal intent (action and class), or null, so this fetches the button's own intent
        // instead of making a new one.
        PendingIntent download = PendingIntent.getBroadcast(app, slot,
                new Intent(NotificationsPushService.NOTIFICATION_APP_DOWNLOAD).setClass(app, NotificationsBroadcast.class),
                PendingIntent.FLAG_NO_CREATE);
        // The download needs a connected DownloadService, so the binding is completed before the
        // button's broadcast is sent.
        bindDownloadService();
        download.send();
        shadowOf(Looper.getMainLooper()).idle();
        // NotificationsBroadcast only asks for a push-service start, which the existing controller
        // then runs as start id 2.
        service.withIntent(startedCommand()).startCommand(0, 2);
        waitDownloading("com.stubgames.rallykings");
        // The download query carries gameId 1009, the game of the big notice's page, not the 1013
        // of the Space War notice.
        assertEquals("1009", StubServer.queries("/index/9pk.html").get(0).get("gameId"));

        // The repeating alarm polls the server again.
        ShadowAlarmManager.ScheduledAlarm poll = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        // The poll alarm repeats at the notifications_interval resource value.
        assertEquals(app.getResources().getInteger(R.integer.notifications_interval), poll.getIntervalMs());
        // Firing the alarm's operation also ends in a push-service start, this time with the poll
        // action, run as start id 3.
        poll.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent fired = startedCommand();
        assertEquals(NotificationsPushService.NOTIFICATION_PUSH_TYPE, fired.getAction());
        service.withIntent(fired).startCommand(0, 3);
        waitFor("the second poll", new Callable<Boolean>() {
            public Boolean call() {
                // Two recorded requests to the notice list mean the alarm made the service poll a
                // second time.
                return StubServer.received("/tclient/getnoticelist.html").size() == 2;
            }
        });
    }

    @Test
    public void aPushMessageIsStoredAndShownAsPushed() throws Exception {
        // A notice with a style (icons, big picture, download button), then one without.
        String img = StubServer.baseUrl() + "/img/";
        // The styled notice links through the app's own scheme to the details route for game 1009.
        JSONObject styled = notice(19, "Styled", 0, appScheme() + "details?gameId=1009")
                .put("style", new JSONObject().put("themepic", img + "icon-1009.png").put("bgpic", img + "notice-19.png")
                        .put("recomgmicons", img + "icon-1014.png").put("btnshow", 1).put("hasdpk", 1).put("category", "Drivers' picks"));
        // Only the data string is kept; it becomes the message extra of a raw push broadcast.
        String list = pushed(styled, notice(20, "Pushed", 0, "market://details?id=a.b")).getStringExtra("notifictionsData");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", list));
        shadowOf(Looper.getMainLooper()).idle();
        // The push receiver only asks for GCMIntentService, which is run by hand with the intent
        // found by started; the push service's start follows from it.
        Robolectric.buildService(GCMIntentService.class, started(GCMIntentService.class)).create().startCommand(0, 1);
        Intent[] start = new Intent[1];
        // A one-element array lets the lambda keep the intent it found; waitFor retries because
        // the start may not be queued yet on the first check.
        waitFor("the push service's start", () -> (start[0] = startedCommand()) != null);
        Robolectric.buildService(NotificationsPushService.class, start[0]).create().startCommand(0, 1);
        waitShown("Pushed");
        // getIntExtra falls back to 0, so 1 shows that the tap intent of a pushed notice carries
        // FROM_GCM.
        assertEquals(1, shadowOf(shown("Pushed").contentIntent).getSavedIntent().getIntExtra(NotificationsPushService.FROM_GCM, 0));

        // The second keeps none of the first one's style.
        NotificationsInfo plain = BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(20);
        // Notice 20 was parsed right after styled notice 19, and every style field of 20 is empty
        // or 0, so nothing carries over between notices of one list.
        assertEquals("", plain.icon_url);
        assertEquals("", plain.icon_big_url);
        assertEquals("", plain.icons);
        assertEquals(0, plain.download_btn_show);
        assertEquals(0, plain.has_dpk);
        assertEquals("", plain.category);
        assertEquals("Drivers' picks", BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(19).category);

        // The same notice with a new title, and a quote in its category, is stored over the old one.
        deliver(null, pushed(notice(20, "Pushed again", 0, "market://details?id=a.b")
                .put("style", new JSONObject().put("category", "Players' choice"))));
        waitFor("the notice stored again", () -> "Pushed again".equals(
                BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(20).title));
        // The category keeps its apostrophe through storing and reading back.
        assertEquals("Players' choice", BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(20).category);
    }

    @Test
    public void seenAndExpiredNoticesAreNotShownAndAScheduledOneShowsOnItsAlarm() throws Exception {
        // The last start-up long ago: the server has nothing to add to the pushed notices.
        Prefs.putObj("pre_key_client_start_up_last_time", 1L);
        final long now = System.currentTimeMillis();
        String url = "market://details?id=a.b";
        // The valid window ran from two hours ago to one hour ago while the daily show hours span
        // the whole day, so only the past end time can rule notice 12 out.
        JSONObject over = notice(12, "Over", 0, url).put("validStartTime", now - 7200000).put("validEndTime", now - 3600000)
                .put("showStartTime", "00:00:00").put("showEndTime", "23:59:59");
        // Notice 10 shows now, 11 was due a minute ago, 12 is past its window and 13 is due in one
        // hour.
        ServiceController<NotificationsPushService> service = deliver(null, pushed(notice(10, "Seen", 0, url),
                notice(11, "Late", now - 60000, url), over, notice(13, "Later", now + 3600000, url)));
        waitFor("the last notice stored", new Callable<Boolean>() {
            public Boolean call() {
                // Notice 13 is the last one of the list, so the test waits until it is stored
                // before checking the others.
                return BrivoViaApplication.getInstance().getBrivoViaDAO().getNotificationsForShowByCode(13) != null;
            }
        });
        // Only Seen is posted: 11, whose display time has passed, and 12 are expired, while 13
        // waits for its time.
        assertEquals(1, notifications().size());
        assertNotNull(shown("Seen"));
        assertEquals(NotificationsPushService.NOTIFICATIONS_STATUS_EXPIRED, status(11));
        assertEquals(NotificationsPushService.NOTIFICATIONS_STATUS_EXPIRED, status(12));
        assertEquals(NotificationsPushService.NOTIFICATIONS_STATUS_WAITSHOW, status(13));

        // The same notice again is not shown again; a new one is.
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The same controller runs the second push; notice 10 is already stored, unlike notice 14.
        deliver(service, pushed(notice(10, "Seen", 0, url), notice(14, "Fresh", 0, url)));
        waitShown("Fresh");
        assertNull(shown("Seen"));

        // The scheduled one shows when its alarm goes off.
        ShadowAlarmManager.ScheduledAlarm later = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The scheduled notice's alarm is found by its RTC_WAKEUP type; if several match, the
            // last in the list is kept.
            if (a.getType() == AlarmManager.RTC_WAKEUP) {
                later = a;
            }
        }
        // Its trigger time is notice 13's display time exactly: now plus 3600000 ms, one hour.
        assertEquals(now + 3600000, later.getTriggerAtMs());
        later.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm again only asks for a push-service start, run here as start id 3, after which
        // notice 13 shows and is marked showed.
        service.withIntent(startedCommand()).startCommand(0, 3);
        waitShown("Later");
        assertEquals(NotificationsPushService.NOTIFICATIONS_STATUS_SHOWED, status(13));
    }

    @Test
    public void aTapRoutesByTheNoticeUrl() throws Exception {
        // The service is created but not started; notifyObject is called on it directly.
        NotificationsPushService service = Robolectric.buildService(NotificationsPushService.class).create().get();
        String app = appScheme();
        // Seven links, one per route, in the same order as the targets array below.
        String[] urls = {"market://details?id=a.b", "http://example.org/a.html", app + "details?gameId=1013",
                app + "down?gameId=1013", app + "feature?featureId=featured-games.launch", app + "adapterdetail?ids=1013,1009",
                app + "other"};
        Class<?>[] targets = {OpenMarketActivity.class, WebViewActivity.class, AppDetailsActivity.class,
                NotificationsBroadcast.class, FeatureDetailsActivity.class, NotificationDirectActivity.class, MainActivity.class};
        Intent[] got = new Intent[urls.length];
        for (int i = 0; i < urls.length; i++) {
            // Show type 1: every notice takes the same notification slot.
            service.notifyObject(new NotificationsInfo(30 + i, 1, "t", "c", 0, urls[i], 0, 0, 0, "", "", 0, 0, "", "", "", 0, 0, ""));
            // Each call replaces what is in that slot, so reading it right away gives the tap of
            // the current link.
            PendingIntent tap = notifications().getNotification(1008613).contentIntent;
            got[i] = shadowOf(tap).getSavedIntent();
            assertEquals(urls[i], targets[i].getName(), got[i].getComponent().getClassName());
            // Only the down link, index 3, is a broadcast to NotificationsBroadcast; every other
            // link starts an activity.
            assertEquals(urls[i], i == 3, shadowOf(tap).isBroadcastIntent());
        }
        // What each target reads from the link.
        assertEquals(urls[0], got[0].getStringExtra("url"));
        assertEquals(1013, got[2].getBundleExtra("breadcrumb").getInt("gameId"));
        assertEquals(NotificationsPushService.NOTIFICATION_APP_DOWNLOAD, got[3].getAction());
        assertEquals(1013, got[3].getIntExtra("gameId", 0));
        assertEquals("featured-games.launch", got[4].getStringExtra("colmid"));
        assertEquals("1013,1009", got[5].getStringExtra("gameid"));
    }
}
