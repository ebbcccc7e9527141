/*
 * Drives the app manager's install button through three cases of a downloaded APK: the package is
 * not installed, it is installed with the same certificate, or it is installed with a different
 * one. signApk sets the signature that the shadow package manager reports for an archive path.
 * waitForActivity polls until the activity has started something and then takes that intent. The
 * single test downloads two games and then clicks their buttons in a fixed order. The BLOCK
 * archive's certificate is swapped between clicks, and each started intent is consumed before the
 * next click.
 */
package com.brivovia.gamecenter.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.Button;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.DownloadTestCase;
import com.brivovia.gamecenter.service.DownloadService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CheckAndInstallTest extends DownloadTestCase {
    private static final String BLOCK = "com.stubgames.blockfall";
    private static final String SKY = "com.stubgames.skyrunner";

    /** The APK file as signed with the certificate. */
    private static void signApk(String path, String certificate) {
        // The shadow returns this PackageInfo for the archive at that path, so the certificate
        // given here is the one compared with the installed copy's.
        PackageInfo archive = new PackageInfo();
        archive.packageName = BLOCK;
        archive.signatures = new Signature[] { new Signature(certificate) };
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(path, archive);
    }

    private static Intent waitForActivity(AppManagerActivity am) {
        // Peeking does not consume the intent, so the poll can repeat safely; the following get
        // removes it so the next call waits for a fresh one.
        waitFor("an activity", () -> shadowOf(am).peekNextStartedActivity() != null);
        return shadowOf(am).getNextStartedActivity();
    }

    @Test
    public void installChecksTheSignatureOfAnInstalledCopy() throws Exception {
        // The installed copy's certificate matches the one signApk later gives for the "signed
        // alike" case, and differs from the one for the "signed otherwise" case.
        install(app(), BLOCK, "Block Fall", 100, "a1b2c3");
        setNetwork(true);
        DownloadService service = startDownloadService().get();
        download(service, "Sky Runner", SKY, 231);
        download(service, "Block Fall", BLOCK, 180);
        // Both records must reach state 3 before the app manager is opened; BLOCK's appDestPath is
        // then the archive path the later checks compare against.
        waitForState(SKY, 3);
        waitForState(BLOCK, 3);
        String apk = record(BLOCK).appDestPath;
        AppManagerActivity am = openAppManager(startMain());
        View screen = am.getWindow().getDecorView();

        // not installed: straight to the system installer
        near(screen, "Sky Runner", Button.class).performClick();
        Intent install = waitForActivity(am);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file name is the package and the version passed to download: 231 gives
        // "com.stubgames.skyrunner.231.apk".
        assertTrue(install.getData().getPath().endsWith(SKY + ".231.apk"));

        // installed and signed alike: checked in the background, then the installer
        signApk(apk, "a1b2c3");
        near(screen, "Block Fall", Button.class).performClick();
        // With matching signatures the installer is opened on the very file recorded for the
        // download.
        assertEquals(apk, waitForActivity(am).getData().getPath());

        // signed otherwise: the user is asked to uninstall the installed copy first
        signApk(apk, "d4e5f6");
        near(screen, "Block Fall", Button.class).performClick();
        waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The installed version has a different signature. Uninstall it first, then install this one.",
                shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog button's handler run before the started activity is read.
        idle();
        Intent uninstall = shadowOf(am).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + BLOCK, uninstall.getDataString());
    }
}
