package com.brivovia.gamecenter.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.service.NotificationsPushService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Keep-alive: the main screen's first resume pulls up the push service as the process watcher does. */
public class AutoStartTest extends AppTestCase {

    /** The next started push-service intent that carries a "from" extra, or null. */
    static Intent pullUp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(NotificationsPushService.class.getName())
                    && intent.hasExtra(NotificationsPushService.KEY_FROM)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void firstResumePullsUpThePushServiceOnce() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = pullUp();
        assertEquals("linux_proc", start.getStringExtra(NotificationsPushService.KEY_FROM));
        Robolectric.buildService(NotificationsPushService.class, start).create().startCommand(0, 1);
        waitFor("the pull-up counted and notices polled", new Callable<Boolean>() {
            public Boolean call() {
                return !StubServer.received("/tclient/getnoticelist.html").isEmpty()
                        && statSent("00_pullup`c`1`=1\n");
            }
        });
        // A later main screen in the same process does not pull it up again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(pullUp());
    }

    static boolean statSent(String line) {
        for (String body : StubServer.received("/stat.html")) {
            if (body.contains(line)) {
                return true;
            }
        }
        return false;
    }
}
