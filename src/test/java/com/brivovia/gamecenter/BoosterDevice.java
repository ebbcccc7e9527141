/*
 * Sets up the parts of a Robolectric device that the game booster reads: installed packages, a
 * sticky battery broadcast, memory info with cached background processes, and a home app with a
 * favorites content provider. memory() and FreeingActivityManager share the static held map.
 * memory() records how many MB each listed package holds, and a kill through the shadow adds that
 * amount back to availMem. Favorites answers each query only with the rows whose title equals the
 * first selection argument.
 */
package com.brivovia.gamecenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowView;

/**
 * The device's parts that the game booster reads, set up through Robolectric's shadows: installed
 * apps, running apps and free memory, the battery, the launcher and its favorites.
 */
public class BoosterDevice {

    /**
     * One package name serves the home activity, the provider component and the provider authority
     * with ".settings" appended.
     */
    private static final String LAUNCHER = "com.example.launcher";

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** View animations run as the windows draw, as on a device (needs the NATIVE graphics mode). */
    public static void drawWindows() {
        // Turns on real draw traversals in ShadowView, so animations advance as windows draw
        // instead of being skipped.
        ShadowView.setUseRealDrawTraversals(true);
    }

    /** Installs an app; a launchable one gets a MAIN/LAUNCHER activity. */
    public static void install(String pkg, String label, boolean launchable) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        // Registering through the shadow package manager makes package lookups on the context find
        // this package and its label.
        shadowOf(context().getPackageManager()).installPackage(pi);
        if (launchable) {
            // The activity is named after the package, so "com.stubgames.skyrunner" gets
            // "com.stubgames.skyrunner.Main".
            AppTestCase.addMainActivity(context(), new ComponentName(pkg, pkg + ".Main"), Intent.CATEGORY_LAUNCHER);
        }
    }

    /** The sticky battery broadcast the system keeps. */
    public static void battery(int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra("level", level);
        // With scale 100 the level reads directly as a percent, so battery(35) means 35 of 100.
        intent.putExtra("scale", 100);
        // Because the broadcast is sticky, a receiver registered later still gets this intent as
        // the current battery state.
        context().sendStickyBroadcast(intent);
    }

    /** Free memory, and apps running in the background that hold some more each. */
    public static void memory(long availMb, long heldMb, String... pkgs) {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Converts MB to bytes, so 300 MB becomes 314572800.
        mi.availMem = availMb * 1024 * 1024;
        shadowOf(am).setMemoryInfo(mi);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        for (String pkg : pkgs) {
            ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, 0, new String[] { pkg });
            // IMPORTANCE_CACHED marks each package as a background process, not a foreground one.
            p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            processes.add(p);
            // Every package in one call holds the same heldMb. A later call for the same package
            // overwrites its entry, and entries from earlier calls stay in the map.
            FreeingActivityManager.held.put(pkg, heldMb);
        }
        // Replaces the whole running-process list with this call's packages.
        shadowOf(am).setProcesses(processes);
    }

    /** Killing a background app frees the memory it held. */
    @Implements(ActivityManager.class)
    public static class FreeingActivityManager extends ShadowActivityManager {
        /**
         * A static map, so it is shared by every shadow instance and by every call to memory().
         */
        static final Map<String, Long> held = new HashMap<String, Long>();

        @Implementation
        protected void killBackgroundProcesses(String pkg) {
            super.killBackgroundProcesses(pkg);
            // Removing the entry means a second kill of the same package frees nothing more.
            Long mb = held.remove(pkg);
            if (mb != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                getMemoryInfo(mi);
                // Read, add and write back: 300 MB free plus 80 MB held gives 380 MB.
                mi.availMem += mb * 1024 * 1024;
                setMemoryInfo(mi);
            }
        }
    }

    /** A home app whose favorites provider holds the given rows: title, intent, title, intent... */
    public static void launcher(String... titleAndIntent) {
        // CATEGORY_HOME makes this package resolve as the device's home app.
        AppTestCase.addMainActivity(context(), new ComponentName(LAUNCHER, LAUNCHER + ".Home"), Intent.CATEGORY_HOME);
        ProviderInfo provider = shadowOf(context().getPackageManager())
                .addProviderIfNotPresent(new ComponentName(LAUNCHER, LAUNCHER + ".Favorites"));
        provider.authority = LAUNCHER + ".settings";
        provider.readPermission = "com.android.launcher.permission.READ_SETTINGS";
        Favorites favorites = new Favorites();
        // Consumes the arguments in pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last title.
        for (int i = 0; i < titleAndIntent.length; i += 2) {
            favorites.rows.add(new String[] { titleAndIntent[i], titleAndIntent[i + 1] });
        }
        // Queries on any URI with this authority now go to this provider instance.
        ShadowContentResolver.registerProviderInternal(provider.authority, favorites);
    }

    /** The launcher's favorites: the rows whose title is asked for. */
    public static class Favorites extends ContentProvider {
        final List<String[]> rows = new ArrayList<String[]>();

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "title", "intent" });
            for (String[] row : rows) {
                // Only args[0] is compared. The URI, projection, selection and sort are ignored,
                // and null args throws NullPointerException.
                if (row[0].equals(args[0])) {
                    cursor.addRow(row);
                }
            }
            // An empty cursor is returned when no title matches.
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        /**
         * Writes are accepted but change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
