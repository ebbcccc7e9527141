package com.brivovia.gamecenter.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;

/**
 * Reads and adds the package names of known games in pkgs.db.
 */
public class BrivoViaPkgsDAO extends BaseDAO {

	public BrivoViaPkgsDAO(BrivoViaPkgsDBHelper dbHelper) {
		super(dbHelper);
	}

	/**
	 * A failed query counts as not found.
	 */
	public boolean existsPkgName(String pkgName) {
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery("SELECT 1 FROM pkgs WHERE pkg_name=? LIMIT 1",
					new String[]{pkgName});
			return cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Adds every name in one transaction; names already stored are skipped.
	 */
	public void addPkgNameArray(JSONArray pkgNames) {
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			SQLiteStatement insert = null;
			try {
				insert = db.compileStatement("INSERT OR IGNORE INTO pkgs (pkg_name) VALUES (?)");
				for (int i = 0, len = pkgNames.length(); i < len; i++) {
					String pkgName = pkgNames.optString(i, null);
					if (pkgName != null) {
						insert.bindString(1, pkgName);
						insert.executeInsert();
					}
				}
				db.setTransactionSuccessful();
			} finally {
				if (insert != null) {
					insert.close();
				}
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
