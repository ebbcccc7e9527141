/*
 * Creates and migrates the app's SQLite database file, which holds four tables: the download list,
 * OBB file info, the game-booster app list and notifications. getInstance lazily builds a single
 * instance and hands it out. SQLiteOpenHelper calls onCreate for a new file, which builds each
 * table in its current form, or onUpgrade for a file with a lower stored version, which applies
 * version-guarded steps in ascending order. The create methods use IF NOT EXISTS, so upgrade steps
 * can call them on a file where other tables already exist.
 */
package com.brivovia.gamecenter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared helper for brivovia.db. VERSION decides which onUpgrade steps run.
 */
public class BrivoViaDBHelper extends SQLiteOpenHelper {

	/**
	 * Stored in the database file, and SQLiteOpenHelper calls onUpgrade when a file's stored
	 * version is lower. Raising it needs a matching guarded step in onUpgrade, and the create
	 * methods must already build the new schema, because a new install runs only onCreate.
	 */
	public static final int VERSION = 10;

	/**
	 * Read only by the constructor, so changing it after the first getInstance call leaves the
	 * existing instance on the old file.
	 */
	public static String dbName = "brivovia.db";

	public final static String DOWNLOAD_LIST_TABLE_NAME = "download_list";
	public final static String OBB_TABLE_NAME = "obb_info";
    /**
     * GameBoosterAppDAO declares its own copy of this table name, and the two must stay equal.
     */
    public final static String GAMEBOOSTERAPP_TABLE_NAME = "gamebooster_app";
    public final static String NOTIFICATIONS_TABLE_NAME = "notifications_tb";
	private static BrivoViaDBHelper mBrivoViaDBHelper = null;

	private BrivoViaDBHelper(Context context) {
		super(context, dbName, null, VERSION);
	}

	/**
	 * Lazily builds the one helper and keeps the Context of the first call; contexts passed on
	 * later calls are ignored. It is synchronized so that two first callers cannot build two
	 * helpers.
	 */
	public synchronized static BrivoViaDBHelper getInstance(Context context) {
		if (mBrivoViaDBHelper == null) {
			mBrivoViaDBHelper = new BrivoViaDBHelper(context);
		}
		return mBrivoViaDBHelper;
	}

	/**
	 * Runs only for a file with no stored version and builds every table with all columns up to
	 * VERSION, so none of the onUpgrade steps apply to such a file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createDownloadListTable(db);
		createObbTable(db);
        createNotificationsTable(db);
        createGameBoosterAppTable(db);
	}

	/**
	 * Each block runs when the target version reaches its step and the stored version is below it,
	 * so an upgrade from 3 to 10 runs the steps for 4, 5, 6 and 8, and versions 7 and 9 have no
	 * step. SQLiteOpenHelper runs this inside a transaction, so an exception that escapes here
	 * rolls back the whole upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion >= 2) {
			if(oldVersion < 2) {
                createGameBoosterAppTable(db);
			}
		}

		if (newVersion >= 3) {
			if(oldVersion < 3) {
                upgradeDownloadListTable(db);
				createObbTable(db);
			}
		}

        if (newVersion >= 4) {
            // Skipped when oldVersion is below 2, because the step-2 block has just created the
            // table with status and popular already present, and ADD COLUMN on an existing column
            // throws.
            if(oldVersion >= 2 && oldVersion < 4) {
                upgradeGameBoosterAppTable(db);
            }
        }

        if (newVersion >= 5) {
            if(oldVersion < 5) {
                upgradeNotificationsTable(db);
            }
        }

        if (newVersion >= 6) {
            if(oldVersion < 6) {
                upgradeNotificationsTable2(db);
            }
        }
        if (newVersion >= 8) {
            if(oldVersion < 8) {
                upgradeNotificationsTable3(db);
            }
        }
        if (newVersion > 9) {
            // Only a file stored at exactly version 9 is rebuilt here, and for any other stored
            // version this block does nothing.
            if(oldVersion == 9) {
                upgradeDownloadListTable2(db);
            }
        }
	}

    /**
     * Rebuilds download_list by renaming it aside, recreating it and copying rows across. The old
     * download_url, dest_path, icon_url and task_state columns map onto app_url, app_dest_path,
     * app_icon_url and state, and downloaded_bytes and file_length fill both the per-file and the
     * total columns. There is no catch, so a failure here aborts the whole upgrade.
     */
    private void upgradeDownloadListTable2(SQLiteDatabase db) {
        String temp_table1 = "download_list_temp";
        String sql = "ALTER TABLE " + DOWNLOAD_LIST_TABLE_NAME + " RENAME TO " + temp_table1;
        db.execSQL(sql);

        // recreate download_list table
        createDownloadListTable(db);

        //only copy need data here.
        sql = "INSERT INTO " + DOWNLOAD_LIST_TABLE_NAME +
                " (pkg_name, app_name, version_name, version_code," +
                " app_url, app_dest_path, app_icon_url," +
                "  signature, downloaded_bytes, file_length," +
                " total_downloaded_bytes, total_file_length, state, game_id, timestamp) "+
                " SELECT pkg_name, app_name, version_name, version_code, download_url, dest_path, icon_url," +
                " signature, downloaded_bytes, file_length, downloaded_bytes, file_length, task_state, game_id, timestamp" +
                " FROM " + temp_table1 + " WHERE dest_path like '%.apk'";
        // Only rows whose dest_path ends in .apk are copied, and the rest are lost when the
        // temporary table is dropped. pkg_name is the new table's primary key, so two copied rows
        // sharing a pkg_name would make this insert throw.
        db.execSQL(sql);

        // drop temp table
        sql = "DROP TABLE IF EXISTS " + temp_table1;
        db.execSQL(sql);
    }

    /**
     * Builds the notifications table keyed by code. show_time defaults to the local time of
     * insertion, and status, from_gcm, notify_type, download_btn_show and has_dpk default to 0.
     */
    private void createNotificationsTable(SQLiteDatabase db) {
        String create_notifications_table = "CREATE TABLE IF NOT EXISTS "
                + NOTIFICATIONS_TABLE_NAME + "(code int primary key, type int, title text, content text, "
                + "show_time DATETIME DEFAULT (datetime('now', 'localtime')), url text, status int DEFAULT 0, " +
                " valid_start DATETIME DEFAULT 0, valid_end DATETIME DEFAULT 0, show_start text, show_end text," +
                " from_gcm int DEFAULT 0, notify_type int DEFAULT 0, icon_url text, icon_big_url text," +
                " icons text, download_btn_show int DEFAULT 0, has_dpk int DEFAULT 0, category text)";
        db.execSQL(create_notifications_table);
    }

    /**
     * Keyed by pkg_name, so each package has at most one row, and status and popular default to 0.
     */
    private void createGameBoosterAppTable(SQLiteDatabase db) {
        String create_gameboosterapp_table = "CREATE TABLE IF NOT EXISTS "
                + GAMEBOOSTERAPP_TABLE_NAME
                + "(pkg_name text, launch_time int DEFAULT 0, launch_pv int DEFAULT 0,"
                + " status int DEFAULT 0, popular int DEFAULT 0, primary key (pkg_name))";
        db.execSQL(create_gameboosterapp_table);
    }

	/**
	 * Holds one download row per pkg_name, with per-file byte counts beside total counts, and
	 * timestamp defaults to the local insertion time. Both rebuild methods call this after
	 * renaming the old table aside and rely on IF NOT EXISTS finding the name free.
	 */
	private void createDownloadListTable(SQLiteDatabase db) {
		String create_download_list_table = "CREATE TABLE IF NOT EXISTS "
            + DOWNLOAD_LIST_TABLE_NAME
            + " (pkg_name text, app_name text, version_name text, version_code int,"
            + " app_url text, app_dest_path text, app_icon_url text, app_icon_dest_path text,"
            + " signature text, downloaded_bytes int DEFAULT 0, file_length int DEFAULT 0,"
            + " total_downloaded_bytes int DEFAULT 0, total_file_length int DEFAULT 0, download_obb_only int DEFAULT 0,"
            + " download_npk int DEFAULT 0,"
            + " state int DEFAULT 0,game_id int, timestamp DATETIME DEFAULT (datetime('now', 'localtime')), primary key (pkg_name))";
        db.execSQL(create_download_list_table);
	}

	/**
	 * Keyed by signature, so rows with the same signature cannot coexist even for different
	 * packages.
	 */
	private void createObbTable(SQLiteDatabase db) {
		String obb = "create table if not exists " + OBB_TABLE_NAME
				+ " (pkg_name text, obb_url text, obb_dest_path text, signature text"
				+ ",downloaded_bytes int default 0, file_lenght int default 0"
				+ ", state int DEFAULT 0, primary key (signature))";
		db.execSQL(obb);
	}

	/**
	 * Version-3 rebuild of download_list. The old downloaded_bytes and file_length go into the
	 * total columns, which leaves the per-file counts at their default of 0. Any error is printed
	 * and swallowed, so the upgrade carries on with the table in whatever state the failure left
	 * it.
	 */
	private void upgradeDownloadListTable(SQLiteDatabase db) {

		try
		{
			// Uses the same temporary name as the version-10 rebuild, and each rebuild drops it at
			// the end.
			String temp_table1 = "download_list_temp";
			String sql = "ALTER TABLE " + DOWNLOAD_LIST_TABLE_NAME + " RENAME TO "+temp_table1;
			db.execSQL(sql);

			//recreate download_list table
			createDownloadListTable(db);

			//only copy need data here.
			sql = "INSERT INTO " + DOWNLOAD_LIST_TABLE_NAME +
					" (pkg_name, app_name, version_name, version_code," +
					" app_url, app_dest_path, app_icon_url, app_icon_dest_path," +
					" signature, total_downloaded_bytes, total_file_length," +
					" state, game_id, timestamp) "+
					" SELECT pkg_name, app_name, version_name, version_code, app_url, " +
					"app_dest_path, app_icon_url, " +
					"app_icon_dest_path, signature, downloaded_bytes, file_length, " +
					"state, game_id, timestamp" +
					" FROM " + temp_table1 ;
			db.execSQL(sql);

			//drop temp table
			sql = "DROP TABLE IF EXISTS "+ temp_table1;
			db.execSQL(sql);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Adds status and popular to a table created before version 4, then sets status to 1 on every
     * row that existed at that point.
     */
    private void upgradeGameBoosterAppTable(SQLiteDatabase db){
        String add_status_Table = "ALTER TABLE " + GAMEBOOSTERAPP_TABLE_NAME +
                " ADD COLUMN status INGETER;";
        String add_popular_Table = "ALTER TABLE " + GAMEBOOSTERAPP_TABLE_NAME +
                " ADD COLUMN popular INGETER;";
        String update_status_Table = "update " + GAMEBOOSTERAPP_TABLE_NAME +
                " set status=1";
        db.execSQL(add_status_Table);
        db.execSQL(add_popular_Table);
        db.execSQL(update_status_Table);
    }

    /**
     * Each notifications step only adds columns, one ALTER per column. A step must run once per
     * file because adding an existing column throws, and the oldVersion guards in onUpgrade
     * enforce that.
     */
    private void upgradeNotificationsTable(SQLiteDatabase db){
        String add_from_gcm_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN from_gcm INGETER DEFAULT 0;";
        db.execSQL(add_from_gcm_Table);
    }

    /**
     * Adds the six columns from notify_type through has_dpk that createNotificationsTable also
     * declares, in the same order. icon_url and icon_big_url are added with no declared type.
     */
    private void upgradeNotificationsTable2(SQLiteDatabase db){
        String add_notify_type_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN notify_type INGETER DEFAULT 0;";
        String add_icon_url_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN icon_url;";
        String add_icon_big_url_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN icon_big_url;";
        String add_icons_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN icons text;";
        String add_download_btn_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN download_btn_show INGETER DEFAULT 0;";
        String add_has_dpk_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN has_dpk INGETER DEFAULT 0;";
        db.execSQL(add_notify_type_Table);
        db.execSQL(add_icon_url_Table);
        db.execSQL(add_icon_big_url_Table);
        db.execSQL(add_icons_Table);
        db.execSQL(add_download_btn_Table);
        db.execSQL(add_has_dpk_Table);
    }

    /**
     * Adds category, the last column declared in createNotificationsTable.
     */
    private void upgradeNotificationsTable3(SQLiteDatabase db){
        String add_category_Table = "ALTER TABLE " + NOTIFICATIONS_TABLE_NAME +
                " ADD COLUMN category text;";
        db.execSQL(add_category_Table);
    }
}
