/*
 * Checks two helpers of BusinessUtil. The m9 frame wraps a payload in 10 extra bytes, and decoding
 * returns where the payload starts and how long it is; NetService reads response bodies that were
 * gzipped and then framed. Channel ids are read from an assets/UCGameConfig.ini entry, both of
 * this app and of another installed APK. In that APK the entry is m9-framed and then
 * Base64-encoded. Runs on Robolectric's application, with a temporary folder for the fake APK.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.network.NetService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BusinessUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void m9FramesRoundTripAsTheirReadersSliceThem() throws Exception {
        byte[] payload = "{\"status\":200,\"pkg_names\":[\"com.stubgames.blockfall\"]}".getBytes("utf-8");
        byte[] frame = BusinessUtil.m9Encode(payload);
        // Together with the decode results, this puts 8 bytes before the payload and 2 after it: a
        // 50-byte payload gives a 60-byte frame with the payload at indices 8 to 57.
        assertEquals(payload.length + 10, frame.length);
        int[] offsetAndLength = BusinessUtil.m9Decode(frame);
        assertEquals(8, offsetAndLength[0]);
        assertEquals(payload.length, offsetAndLength[1]);
        byte[] decoded = new byte[offsetAndLength[1]];
        System.arraycopy(frame, offsetAndLength[0], decoded, 0, decoded.length);
        assertArrayEquals(payload, decoded);

        // a response body: gzip, then m9, read back by NetService
        String json = "{\"status\":200}";
        // m9 is applied last, so the reader has to remove it before gunzipping; the round trip
        // must give back the JSON text unchanged.
        byte[] body = BusinessUtil.m9Encode(GZIP.gzipByteArray(json.getBytes("utf-8")));
        assertEquals(json, NetService.readGzippedAndM9DecodeInputStreamAsString(new ByteArrayInputStream(body)));
    }

    @Test
    public void channelComesOutAsItWasWritten() throws Exception {
        // at start the app reads its own package's assets/UCGameConfig.ini ("channel=kd_27") and keeps it
        assertEquals("kd_27", BusinessUtil.getChannelId(app));
        // Reading the channel also stores it under pref_channel_id.
        assertEquals("kd_27", Prefs.getSharedPreferences().getString("pref_channel_id", null));

        // an installed game's APK carries its own config line
        File apk = tmp.newFile("game.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/UCGameConfig.ini"));
        // The entry holds Base64 text of the m9 frame, not plain "channel=..." text, as the
        // per-package lookup expects.
        zip.write(Base64.encode(BusinessUtil.m9Encode("channel=gp_store_9".getBytes("utf-8")), Base64.DEFAULT));
        zip.close();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.stubgames.skyrunner";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // sourceDir is how the per-package lookup finds the zip on disk.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);

        assertEquals("gp_store_9", BusinessUtil.getChannelId(app, "com.stubgames.skyrunner"));
        // A package the package manager does not know yields "unknown" rather than an exception or
        // null.
        assertEquals("unknown", BusinessUtil.getChannelId(app, "com.stubgames.notinstalled"));
    }
}
