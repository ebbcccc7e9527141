package com.brivovia.gamecenter.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDAO {

	private SQLiteOpenHelper mDBHelper;

	public BaseDAO(SQLiteOpenHelper dbHelper) {
		this.mDBHelper = dbHelper;
	}

	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return this.mDBHelper;
	}

	/**
	 * Retries every 5 ms until the database is not locked by another thread. It never returns
	 * null, and if the helper fails the error is passed on to the caller. Interrupts are printed and
	 * swallowed.
	 */
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = null;
		while (true) {
			try {
				if (database == null)
					database = mDBHelper.getWritableDatabase();
				if (!database.isDbLockedByOtherThreads()) {
					return database;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same retry loop as getWritableDatabase, but over the readable database.
	 */
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase database = null;
		while (true) {
			try {
				if (database == null)
					database = mDBHelper.getReadableDatabase();
				if (!database.isDbLockedByOtherThreads()) {
					return database;
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
