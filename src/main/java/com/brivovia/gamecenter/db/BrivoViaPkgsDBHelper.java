package com.brivovia.gamecenter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The game package list in pkgs.db. The file normally arrives filled, unpacked from the "pkgs"
 * asset; onCreate only makes the table when it is missing.
 */
public class BrivoViaPkgsDBHelper extends SQLiteOpenHelper {

	public static final int VERSION = 1;

	public static final String DB_NAME = "pkgs.db";

	public final static String PKGS_TABLE_NAME = "pkgs";

	public BrivoViaPkgsDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + PKGS_TABLE_NAME + " (pkg_name TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
