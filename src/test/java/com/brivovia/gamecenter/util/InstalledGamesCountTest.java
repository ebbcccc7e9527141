/*
 * Installs four launchable apps that differ in their system flag and package prefix, opens the
 * main screen and waits for the game-id lookup post. It then checks which packages were sent to be
 * checked, which were looked up, and the game list stat written to preferences.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.config.Prefs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

/** Which installed apps the installed-games sync counts as games. */
public class InstalledGamesCountTest extends AppTestCase {

    @Test
    public void onlyUserInstalledKnownGamesCount() throws Exception {
        InstalledGamesHelperTest.install("com.stubgames.turbodrift", 300, false);
        InstalledGamesHelperTest.install("com.stubgames.blockfall", 180, true);
        InstalledGamesHelperTest.install("com.android.stubarcade", 1, false);
        InstalledGamesHelperTest.install("com.example.notes", 1, false);
        InstalledGamesHelperTest.startMainScreen();
        // Waits for the id lookup request; the check request read next comes from the same
        // recorded posts.
        InstalledGamesHelperTest.waitForPost("/tclient/getgameidforpkg.html");
        // System apps, platform vendors' packages and the client are never checked.
        JSONArray checked = new JSONArray(StubServer.received("/tclient/checkappisgame.html").get(0));
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < checked.length(); i++) {
            names.add(checked.getString(i));
        }
        // Compared as sets, so the order of the posted array does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("com.stubgames.turbodrift", "com.example.notes")), names);
        // Only known games are looked up, and their ids go into the game list stat.
        JSONObject lookedUp = new JSONObject(StubServer.received("/tclient/getgameidforpkg.html").get(0));
        // The lookup body's keys are the packages looked up, so exactly one key is expected.
        assertEquals("[\"com.stubgames.turbodrift\"]", lookedUp.names().toString());
        waitFor("the game list", new Callable<Boolean>() {
            public Boolean call() {
                // The stat is stored as a single string carrying the looked-up game id 1003.
                return "00_gamelist`1003``".equals(Prefs.getSharedPreferences().getString("pref_gamelist", null));
            }
        });
    }
}
