/*
 * Tests push registration done by RegistrationTask. The task fetches a sender id, registers the
 * device with GCMRegistrar, and reports the id through /gcm/register.html for a new id or
 * /gcm/update.html for a changed one. The application's isGCMInited flag marks the end of a run,
 * so helpers clear it, start the task or the main activity, and poll until it is set again.
 * Between runs hoursLater backdates the last-registration timestamp, so the next run is not
 * skipped. Order matters within a test: the first run registers, the next reports, and a later one
 * with the same id reports nothing.
 */
package com.brivovia.gamecenter.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.service.NotificationsPushServiceTest;
import com.brivovia.gpndbooster.R;
import com.google.android.gcm.GCMRegistrar;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Push registration: sender id from the server, the device registered, the id reported once, new or updated. */
public class RegistrationTaskTest extends AppTestCase {

    @Before
    public void freshStart() throws Exception {
        NotificationsPushServiceTest.newStart();
    }

    static SharedPreferences prefs() {
        return Prefs.getSharedPreferences();
    }

    /** Runs the task as the app does when the network comes back, and waits for its end. */
    static void register(String... params) {
        // Cleared before starting so the poll below waits for this run's end, not for a flag left
        // set by an earlier run.
        BrivoViaApplication.getInstance().isGCMInited = false;
        new RegistrationTask(BrivoViaApplication.getInstance()).execute(params);
        waitFor("the registration task", new Callable<Boolean>() {
            public Boolean call() {
                return BrivoViaApplication.getInstance().isGCMInited;
            }
        });
    }

    /** A later start: the last registration step was more than an hour ago. */
    static void hoursLater() {
        // Backdates by 2 * 3600000 ms, two hours, which is past the one-hour gap the helper's
        // comment names.
        Prefs.putObj(Prefs.PREF_KEY_LAST_GCM_REGISTER_TIMESTAMP, System.currentTimeMillis() - 2 * 3600000L);
    }

    /** Opens the app from the launcher, past the guide of a first start. */
    static void openApp() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewGroup guide = (ViewGroup) activity.findViewById(R.id.viewpage);
        // A null view means no guide is shown; otherwise the test waits for the guide's pages and
        // taps the first one to go past it.
        if (guide != null) {
            waitFor("the guide", new Callable<Boolean>() {
                public Boolean call() {
                    return guide.getChildCount() > 0;
                }
            });
            guide.getChildAt(0).performClick();
        }
    }

    @Test
    public void theFirstStartRegistersAndTheNextReportsTheIdOnce() {
        final BrivoViaApplication app = BrivoViaApplication.getInstance();
        openApp();
        waitFor("the registration", new Callable<Boolean>() {
            public Boolean call() {
                return app.isGCMInited;
            }
        });
        assertEquals("100000000001", prefs().getString("pref_key_gcm_send_id", null));
        assertTrue(GCMRegistrar.isRegistered(app));
        // The first start registers with a sender id of "100000000001" but reports nothing; the
        // report comes on the next start.
        assertTrue(StubServer.queries("/gcm/register.html").isEmpty());

        // The next start reports the new id.
        hoursLater();
        // Reset by hand here because openApp, unlike register, does not clear the flag.
        app.isGCMInited = false;
        openApp();
        waitFor("the report", new Callable<Boolean>() {
            public Boolean call() {
                return app.isGCMInited;
            }
        });
        String regId = GCMRegistrar.getRegistrationId(app);
        Map<String, String> report = StubServer.queries("/gcm/register.html").get(0);
        assertEquals(regId, report.get("regId"));
        assertEquals("100000000001", report.get("sendId"));
        assertEquals(regId, prefs().getString("pref_key_gcm_id", null));
        assertEquals("1", prefs().getString("pref_key_has_gcm", null));

        // Once reported, the same id is not sent again.
        hoursLater();
        // A third run with the same id sends no second register report and no update.
        register();
        assertEquals(1, StubServer.queries("/gcm/register.html").size());
        assertTrue(StubServer.queries("/gcm/update.html").isEmpty());
    }

    @Test
    public void aNewSenderIdGivesANewIdThatIsReportedAsAnUpdate() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        register();
        hoursLater();
        register();
        String oldId = GCMRegistrar.getRegistrationId(app);

        // A forced change gives up the current sender id.
        hoursLater();
        // The "change" parameter gives up the current sender id: the second sender-id request
        // names the old one as invalidSendIds, and the new sender id "100000000002" is stored.
        register("change");
        assertEquals("100000000001", StubServer.queries("/gcm/senderids.html").get(1).get("invalidSendIds"));
        assertEquals("100000000002", prefs().getString("pref_key_gcm_send_id", null));
        hoursLater();
        // The run after the change registers under the new sender id and reports the new id as an
        // update that also carries the old id.
        register();
        String newId = GCMRegistrar.getRegistrationId(app);
        assertNotEquals(oldId, newId);
        Map<String, String> update = StubServer.queries("/gcm/update.html").get(0);
        assertEquals(newId, update.get("newRegId"));
        assertEquals(oldId, update.get("oldRegId"));
        assertEquals("100000000002", update.get("newSendId"));
        assertEquals(newId, prefs().getString("pref_key_gcm_id", null));
    }
}
