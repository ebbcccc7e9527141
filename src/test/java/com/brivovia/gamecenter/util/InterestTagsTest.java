package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.MainActivity;
import com.brivovia.gamecenter.service.NotificationsPushService;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The interest profile: installed games' categories are scored at start, the home screen picks the
 * top category when it closes, and the next requests carry it as tags.
 */
public class InterestTagsTest extends AppTestCase {

    @Test
    public void installedGamesCategoryIsSentAsTags() throws Exception {
        InstalledGamesHelperTest.install("com.stubgames.turbodrift", 300, false);
        ActivityController<MainActivity> screen = InstalledGamesHelperTest.startMainScreen();
        waitFor("the racing score", new Callable<Boolean>() {
            public Boolean call() {
                return !RecommSysHelperTest.score("racing").isEmpty();
            }
        });
        // The server scores an installed game's category with 3.
        assertEquals("3.0", RecommSysHelperTest.score("racing"));
        // Leaving the main screen.
        screen.pause().stop().destroy();
        waitFor("the home screen closed", new Callable<Boolean>() {
            public Boolean call() {
                return "racing".equals(Util.getRecomSystemStr());
            }
        });

        // The push service, started by the main screen, polls notices with the tags.
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(NotificationsPushService.class.getName()));
        Robolectric.buildService(NotificationsPushService.class, start).create().startCommand(0, 1);
        waitFor("the notice poll", new Callable<Boolean>() {
            public Boolean call() {
                return !StubServer.received("/tclient/getnoticelist.html").isEmpty();
            }
        });
        assertEquals("racing", StubServer.queries("/tclient/getnoticelist.html").get(0).get("tags"));
        assertEquals("racing", new JSONObject(StubServer.received("/tclient/getnoticelist.html").get(0)).getString("tags"));
    }
}
