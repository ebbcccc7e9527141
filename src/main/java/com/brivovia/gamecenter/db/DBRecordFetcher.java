package com.brivovia.gamecenter.db;

import android.database.Cursor;

/**
 * Receives one row of a query at a time. The cursor is closed after the last row, so values must
 * be copied out.
 */
public interface DBRecordFetcher {
	public void fetch(Cursor cursor);
}
