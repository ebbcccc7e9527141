/*
 * Checks the database helper's upgrade path. Each case writes an older schema straight to the
 * helper's database file, stores an old version, closes it, and then opens the file through the
 * helper. Before each case the helper's static instance is cleared, so the helper opens that
 * case's file and not one cached earlier. The version 9 case checks how download rows move over;
 * the version 1 case checks that the booster table appears with zero defaults.
 */
package com.brivovia.gamecenter.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrivoViaDBHelperTest {

    /** The helper is kept per process; each case opens its own database file. */
    @Before
    public void newHelper() {
        // Without this reset, getInstance could return a helper left from an earlier case; the
        // field name must match the helper's static field, or this reflection call fails.
        ReflectionHelpers.setStaticField(BrivoViaDBHelper.class, "mBrivoViaDBHelper", null);
    }

    @Test
    public void upgradeFromVersion9KeepsOnlyApkRowsWithTotals() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is made at the helper's own database path, so the helper later opens this old
        // database.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(BrivoViaDBHelper.dbName), null);
        old.execSQL("CREATE TABLE download_list (pkg_name text primary key, app_name text, version_name text,"
                + " version_code int, download_url text, dest_path text, icon_url text, signature text,"
                + " downloaded_bytes int, file_length int, task_state int, game_id int, timestamp DATETIME)");
        old.execSQL("CREATE TABLE notifications_tb (code int primary key, type int, title text, category text)");
        old.execSQL("CREATE TABLE obb_info (pkg_name text, signature text primary key)");
        old.execSQL("CREATE TABLE gamebooster_app (pkg_name text primary key, status int, popular int)");
        old.execSQL("INSERT INTO download_list VALUES ('a.game', 'A', '1.0', 3, 'http://h/a.apk', '/d/a.apk', 'i', 's', 40, 100, 2, 7, 0)");
        // An obb row, whose package name ends in .obb, next to an apk row; only the apk row is
        // expected to survive.
        old.execSQL("INSERT INTO download_list VALUES ('b.game.obb', 'B', '1.0', 1, 'http://h/b.obb', '/d/b.obb', 'i', 's', 5, 9, 3, 8, 0)");
        // This stored version is the starting point when the helper opens the file; afterwards the
        // file must read VERSION.
        old.setVersion(9);
        old.close();

        SQLiteDatabase db = BrivoViaDBHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT pkg_name, app_url, app_dest_path, downloaded_bytes, total_downloaded_bytes,"
                + " total_file_length, state, game_id FROM download_list", null);
        try {
            // Traced through a.game: download_url becomes app_url and dest_path becomes
            // app_dest_path. task_state 2 becomes state 2. downloaded_bytes 40 fills both
            // downloaded_bytes and total_downloaded_bytes, and file_length 100 becomes
            // total_file_length.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("a.game", c.getString(0));
            assertEquals("http://h/a.apk", c.getString(1));
            assertEquals("/d/a.apk", c.getString(2));
            assertEquals(40, c.getInt(3));
            assertEquals(40, c.getInt(4));
            assertEquals(100, c.getInt(5));
            assertEquals(2, c.getInt(6));
            assertEquals(7, c.getInt(7));
        } finally {
            c.close();
        }
        assertEquals(BrivoViaDBHelper.VERSION, db.getVersion());
    }

    @Test
    public void upgradeFromVersion1AddsTheBoosterTable() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(BrivoViaDBHelper.dbName), null);
        old.execSQL("CREATE TABLE download_list (pkg_name text primary key, app_name text, version_name text,"
                + " version_code int, app_url text, app_dest_path text, app_icon_url text, app_icon_dest_path text,"
                + " signature text, downloaded_bytes int, file_length int, state int, game_id int, timestamp DATETIME)");
        old.execSQL("CREATE TABLE notifications_tb (code int primary key, type int, title text, content text,"
                + " show_time DATETIME, url text, status int, valid_start DATETIME, valid_end DATETIME,"
                + " show_start text, show_end text)");
        // The version 1 schema has no gamebooster_app table, so the upgrade must create it.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = BrivoViaDBHelper.getInstance(context).getWritableDatabase();
        assertEquals(BrivoViaDBHelper.VERSION, db.getVersion());
        // Only the package name is given, so status and popular take their defaults, which must
        // both be 0.
        db.execSQL("INSERT INTO gamebooster_app (pkg_name) VALUES ('a.game')");
        Cursor c = db.rawQuery("SELECT status, popular FROM gamebooster_app", null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(0, c.getInt(1));
        } finally {
            c.close();
        }
    }
}
