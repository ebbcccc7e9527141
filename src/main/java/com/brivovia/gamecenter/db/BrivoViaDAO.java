/*
 * Keeps download bookkeeping in the SQLite tables download_list and obb_info, using databases
 * obtained from BaseDAO, and forwards notification calls to a NotificationDAO built from the same
 * helper. Writes assemble SQL in a StringBuilder: package names and signatures are bound as
 * arguments in some statements, and other text is passed through Util.escapeDBSingleQuotes and
 * inlined in quotes. Reads move a Cursor to its first row, walk it, and close it in a finally
 * block. The database methods catch every Exception, print it, and fall back to null, 0, -1 or no
 * change. In update and filter parameters, -1 means "leave out". Four methods synchronize on the
 * instance: addDownloadRecord, loadDownloadRecordList, loadObbListByPkgname and addObbRecord.
 */
package com.brivovia.gamecenter.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BrivoViaDAO extends BaseDAO {

    /**
     * Built in the constructor from the same helper the base class receives; the notification
     * methods at the end of the class only forward to it.
     */
    private NotificationDAO mNotificationDAO;

    public BrivoViaDAO(BrivoViaDBHelper ngParam) {
        super(ngParam);

        mNotificationDAO = new NotificationDAO(ngParam);
    }

    /**
     * Adds a row for a package after reconciling it with any row already stored. When the stored
     * version_code is lower than the new one, the old row is deleted so the insert writes a fresh
     * row. Otherwise the stored row is moved from state 2 back to state 0, and INSERT OR IGNORE
     * then skips the new row if the table's constraints reject it. For example, stored 5 and new 7
     * deletes and reinserts at 7, while stored 7 and new 7 only resets the state.
     */
    public synchronized void addDownloadRecord(DownloadRecord recordParam) {
        Cursor cursor = null;
        try {
            // Both handles are taken before any SQL runs, because the SELECT uses the readable one
            // and the DELETE, UPDATE and INSERT use the writable one.
            SQLiteDatabase readDb = getReadableDatabase();
            SQLiteDatabase writeDb = getWritableDatabase();
            // One builder serves all three statements in turn, so it is emptied with delete(0,
            // length) before each new statement is appended.
            StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
            sqlBuffer.append("SELECT version_code FROM download_list WHERE pkg_name=?");
            cursor = readDb.rawQuery(sqlBuffer.toString(), new String[]{recordParam.pkgName});
            // moveToFirst is false for an empty result, so a package with no row goes straight to
            // the insert. Only the first row's version_code is compared.
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                int version = cursor.getInt(0);
                // Strictly lower only, so an equal stored version takes the UPDATE branch.
                if (version < recordParam.versionCode) {
                    // Without this clear, the DELETE would be appended to the SELECT text and the
                    // statement would fail, which sends control to the catch before the insert
                    // runs.
                    sqlBuffer.delete(0, sqlBuffer.length());
                    sqlBuffer.append("DELETE FROM download_list WHERE pkg_name=?");
                    writeDb.execSQL(sqlBuffer.toString(), new Object[]{recordParam.pkgName});
                } else {
                    sqlBuffer.delete(0, sqlBuffer.length());
                    // Only a row currently in state 2 changes to state 0; rows in any other state
                    // are left as they are.
                    sqlBuffer.append("UPDATE download_list SET state=").append(0).append(" WHERE pkg_name=? AND state=").append(2);
                    writeDb.execSQL(sqlBuffer.toString(), new Object[]{recordParam.pkgName});
                }
            }
            // Cleared again so the INSERT starts from an empty buffer, whichever branch ran above.
            sqlBuffer.delete(0, sqlBuffer.length());
            // The two ? placeholders take pkg_name and signature from the argument array below, in
            // that order. The other text fields are escaped and inlined in single quotes, numbers
            // are inlined as quoted literals, and isObbOnly is stored as 1 or 0. The
            // downloaded_bytes and total_downloaded_bytes columns are not listed, so they take
            // whatever the table schema gives them.
            sqlBuffer.append("INSERT OR IGNORE INTO download_list (pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, game_id, file_length, total_file_length, state, download_obb_only, download_npk) VALUES ").append("(?, '").append(Util.escapeDBSingleQuotes(recordParam.appName)).append("', '").append(Util.escapeDBSingleQuotes(recordParam.versionName)).append("', '").append(recordParam.versionCode).append("', '").append(Util.escapeDBSingleQuotes(recordParam.appUrl)).append("', '").append(Util.escapeDBSingleQuotes(recordParam.appDestPath)).append("', '").append(Util.escapeDBSingleQuotes(recordParam.appIconUrl)).append("', '").append(Util.escapeDBSingleQuotes(recordParam.appIconDestPath)).append("', ?, '").append(recordParam.gameId).append("', '").append(recordParam.getFileLength()).append("', '").append(recordParam.getTotalFileLength()).append("', '").append(recordParam.state).append("', '").append(recordParam.isObbOnly() ? 1 : 0).append("', '").append(recordParam.getDownloadNpk()).append("'").append(")");
            writeDb.execSQL(sqlBuffer.toString(), new Object[]{recordParam.pkgName, recordParam.signature});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Hands every download_list row, newest timestamp first, to the fetcher while the cursor sits
     * on that row. The fetcher receives the columns in the order this SELECT lists them, so
     * changing that list changes what fetch reads. The cursor is closed here once the walk ends,
     * so the fetcher must copy out what it needs during fetch.
     */
    public synchronized void loadDownloadRecordList(DBRecordFetcher dbParam) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only, download_npk FROM download_list ORDER BY timestamp DESC", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    dbParam.fetch(cursor);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the OBB rows for one package as ObbRecord objects. The result is null when there are
     * no rows or a query fails, and is never an empty list. The package name is escaped and
     * inlined rather than bound.
     */
    public synchronized List<ObbRecord> loadObbListByPkgname(String pkgParam) {
        List<ObbRecord> records = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM obb_info where pkg_name = '");
            sb.append(Util.escapeDBSingleQuotes(pkgParam)).append('\'');
            cursor = db.rawQuery(sb.toString(), null);
            if (cursor.moveToFirst()) {
                // The list is created only once a first row exists, which is why an empty result
                // gives null instead of an empty list.
                records = new ArrayList<ObbRecord>();
                while (!cursor.isAfterLast()) {
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter here.
                    String url = cursor.getString(cursor.getColumnIndex("obb_url"));
                    String dest_path = cursor.getString(cursor.getColumnIndex("obb_dest_path"));
                    String signature = cursor.getString(cursor.getColumnIndex("signature"));
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    int downloadbt = cursor.getInt(cursor.getColumnIndex("downloaded_bytes"));
                    // The column name file_lenght is the same one updateObbRecord and its
                    // counterpart writes. Both byte counts are read with getInt.
                    int filegth = cursor.getInt(cursor.getColumnIndex("file_lenght"));

                    // The package name comes from the argument rather than from the row, since
                    // every row matched it.
                    ObbRecord record = new ObbRecord(pkgParam, url, dest_path, signature, downloadbt, filegth, state);
                    records.add(record);
                    cursor.moveToNext();
                }
            }
            return records;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after an exception, because the try block returns on every normal path.
        return null;
    }

    /**
     * Builds one UPDATE whose SET clause holds only the arguments that are not -1, in a fixed
     * order: total_downloaded_bytes, total_file_length, downloaded_bytes, file_length, state. The
     * first present field creates the builder and each later one appends ", col=value". For
     * example, (pkg "a", version 3, downloaded 500, state 1, others -1) gives UPDATE download_list
     * SET downloaded_bytes=500, state=1 WHERE pkg_name='a' and version_code =3.
     */
    public void updateDownloadRecord(String pkgNameParam, int versionParam, long downloadedBytesParam, long totalDownloadedBytesParam, long fileLengthParam, long totalFileLengthParam, int stateParam) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = null;
            if (totalDownloadedBytesParam != -1) {
                sb = new StringBuilder("UPDATE download_list SET ").append("total_downloaded_bytes").append('=').append(totalDownloadedBytesParam);
            }
            if (totalFileLengthParam != -1) {
                if (sb != null) {
                    sb.append(", ").append("total_file_length").append('=').append(totalFileLengthParam);
                } else {
                    sb = new StringBuilder("UPDATE download_list SET ").append("total_file_length").append('=').append(totalFileLengthParam);
                }
            }
            if (downloadedBytesParam != -1) {
                if (sb != null) {
                    sb.append(", ").append("downloaded_bytes").append('=').append(downloadedBytesParam);
                } else {
                    sb = new StringBuilder("UPDATE download_list SET ").append("downloaded_bytes").append('=').append(downloadedBytesParam);
                }
            }
            if (fileLengthParam != -1) {
                if (sb != null) {
                    sb.append(", ").append("file_length").append('=').append(fileLengthParam);
                } else {
                    sb = new StringBuilder("UPDATE download_list SET ").append("file_length").append('=').append(fileLengthParam);
                }
            }
            if (stateParam != -1) {
                if (sb != null) {
                    sb.append(", ").append("state").append('=').append(stateParam);
                } else {
                    sb = new StringBuilder("UPDATE download_list SET ").append("state").append('=').append(stateParam);
                }
            }
            // The builder is still null only when every field was -1, and then no statement runs.
            if (sb != null) {
                // The row must match both package and version, so a stored row with another
                // version_code is not changed.
                sb.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgNameParam)).append('\'')
                        .append(" and version_code =" + versionParam);
                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets download_npk to npkParam on the row that matches both the package and the version.
     */
    public void updateDownloadRecord(String pkgNameParam, int versionParam, int npkParam) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = new StringBuilder("UPDATE download_list SET ").append("download_npk").append('=').append(npkParam);
            if (sb != null) {
                sb.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgNameParam)).append('\'')
                        .append(" and version_code =" + versionParam);
                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the row with this package and version code. A row for the same package with a
     * different version stays.
     */
    public void removeDownloadRecord(String pkgNameParam, int versionParam) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM download_list WHERE pkg_name='");
            sb.append(Util.escapeDBSingleQuotes(pkgNameParam)).append('\'').
                    append(" and version_code =" + versionParam);
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every obb_info row for the record's package, not only the one matching its URL or
     * signature. A null record does nothing.
     */
    public void removeObbRecord(ObbRecord record) {
        if (record != null) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE FROM obb_info WHERE pkg_name='");
                sb.append(Util.escapeDBSingleQuotes(record.getPkgName())).append('\'');
                db.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same delete keyed by a package name. TextUtils.isEmpty skips both null and "", so no
     * statement runs without a package.
     */
    public void removeObbRecord(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE FROM obb_info WHERE pkg_name='");
                sb.append(Util.escapeDBSingleQuotes(pkg)).append('\'');
                db.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One statement moves every download_list row in state 0 or 1 to state 2. Rows in any other
     * state keep their value.
     */
    public void updateDownloadRecordStatesToStopped() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE download_list SET state=").append(2)
                    .append(" WHERE state=").append(0)
                    .append(" OR state=").append(1);
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts download_list rows with the given state. It returns 0 both when none match and when
     * the query fails, so the two cases look the same to the caller.
     */
    public int getRecordCountByState(int param) {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.rawQuery("SELECT COUNT(*) FROM download_list WHERE state=" + param, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Loads download rows, all of them when stateParam is -1 and otherwise only that state. There
     * is no ORDER BY, so the row order is whatever SQLite returns. Unlike the NPK loaders, it does
     * not attach OBB lists. It returns null when no row matches.
     */
    public List<DownloadRecord> loadDownloadRecordListByState(int stateParam) {
        List<DownloadRecord> recordList = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String str = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only,download_npk " +
                    " FROM download_list";
            if (stateParam != -1) {
                str = str + " WHERE state=" + stateParam;
            }
            cursor = db.rawQuery(str, null);
            if (cursor.moveToFirst()) {
                recordList = new ArrayList<DownloadRecord>();
                while (!cursor.isAfterLast()) {
                    // Reads by position 0 to 16, so each index must stay in step with the SELECT
                    // list above. Indexes 9 and 10 are downloaded and total downloaded bytes, and
                    // 11 and 12 are file and total file length.
                    String pkgName = cursor.getString(0);
                    String appName = cursor.getString(1);
                    String versionName = cursor.getString(2);
                    int versionCode = cursor.getInt(3);

                    String appUrl = cursor.getString(4);
                    String appDestPath = cursor.getString(5);
                    String appIconUrl = cursor.getString(6);
                    String appIconDestPath = cursor.getString(7);
                    String signature = cursor.getString(8);

                    long downloadBytes = cursor.getLong(9);
                    long totalDownloadBytes = cursor.getLong(10);
                    long fileLength = cursor.getLong(11);
                    long totalFileLength = cursor.getLong(12);
                    int state = cursor.getInt(13);
                    int gameId = cursor.getInt(14);
                    int obbonly = cursor.getInt(15);
                    int npk = cursor.getInt(16);
                    // The constructor takes downloadBytes and fileLength before state and gameId,
                    // and the two totals after them, which is not the column order.
                    // download_obb_only becomes true only for the stored value 1.
                    DownloadRecord record = new DownloadRecord(pkgName,
                            appName,
                            versionName,
                            versionCode,
                            appUrl,
                            appDestPath,
                            appIconUrl,
                            appIconDestPath,
                            signature,
                            downloadBytes,
                            fileLength,
                            state, gameId, totalDownloadBytes, totalFileLength, obbonly == 1 ? true : false);
                    record.setDownloadNpk(npk);
                    recordList.add(record);
                    cursor.moveToNext();
                }
            }
            return recordList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing is wrapped in its own try, so an error while closing is printed and the
            // method still returns null.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the state of the first obb_info row for the package. It returns -1 when there is no
     * row or the query fails, so -1 also means "not found".
     */
    public int getObbRecordStateByPkg(String pkg) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String obbsql = "SELECT state" +
                    " FROM obb_info WHERE pkg_name='" + Util.escapeDBSingleQuotes(pkg) + "'";
            cursor = db.rawQuery(obbsql, null);
            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    int state = cursor.getInt(0);
                    return state;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Loads download rows filtered by download_npk and by state, where -1 drops that filter. For
     * example, (1, -1) adds WHERE download_npk=1, (-1, 2) adds WHERE state=2, and (1, 2) adds
     * WHERE download_npk=1 and state=2. download_npk is not selected here, so the returned records
     * never have it set from the table.
     */
    public List<DownloadRecord> loadNPKDownloadRecordList(int npkParam, int stateParam) {
        List<DownloadRecord> recordList = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String str = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only";
            str = str + " FROM download_list";
            if (npkParam != -1) {
                str = str + " WHERE download_npk=" + npkParam;
            }
            if (stateParam != -1) {
                // the state filter opens the WHERE clause when there is no npk filter
                str = str + (npkParam != -1 ? " and" : " WHERE") + " state=" + stateParam;
            }
            cursor = db.rawQuery(str, null);
            if (cursor.moveToFirst()) {
                recordList = new ArrayList<DownloadRecord>();
                while (!cursor.isAfterLast()) {
                    String pkgName = cursor.getString(0);
                    String appName = cursor.getString(1);
                    String versionName = cursor.getString(2);
                    int versionCode = cursor.getInt(3);

                    String appUrl = cursor.getString(4);
                    String appDestPath = cursor.getString(5);
                    String appIconUrl = cursor.getString(6);
                    String appIconDestPath = cursor.getString(7);
                    String signature = cursor.getString(8);

                    long downloadBytes = cursor.getLong(9);
                    long totalDownloadBytes = cursor.getLong(10);
                    long fileLength = cursor.getLong(11);
                    long totalFileLength = cursor.getLong(12);
                    int state = cursor.getInt(13);
                    int gameId = cursor.getInt(14);
                    int obbonly = cursor.getInt(15);

                    DownloadRecord record = new DownloadRecord(pkgName,
                            appName,
                            versionName,
                            versionCode,
                            appUrl,
                            appDestPath,
                            appIconUrl,
                            appIconDestPath,
                            signature,
                            downloadBytes,
                            fileLength,
                            state, gameId, totalDownloadBytes, totalFileLength, obbonly == 1 ? true : false);
                    // Each record runs a second query while the outer cursor is still open, one
                    // per row, and waits on the instance lock of loadObbListByPkgname. The
                    // attached list is null for packages without OBB rows.
                    List<ObbRecord> obblist = loadObbListByPkgname(pkgName);
                    record.setObbRecordlist(obblist);
                    recordList.add(record);
                    cursor.moveToNext();
                }
            }
            return recordList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same loading as the two-argument form without the state filter. -1 returns every row, each
     * with its OBB list attached.
     */
    public List<DownloadRecord> loadNPKDownloadRecordList(int npkParam) {
        List<DownloadRecord> recordList = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String str = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only";
            str = str + " FROM download_list";
            if (npkParam != -1) {
                str = str + " WHERE download_npk=" + npkParam;
            }
            cursor = db.rawQuery(str, null);
            if (cursor.moveToFirst()) {
                recordList = new ArrayList<DownloadRecord>();
                while (!cursor.isAfterLast()) {
                    String pkgName = cursor.getString(0);
                    String appName = cursor.getString(1);
                    String versionName = cursor.getString(2);
                    int versionCode = cursor.getInt(3);

                    String appUrl = cursor.getString(4);
                    String appDestPath = cursor.getString(5);
                    String appIconUrl = cursor.getString(6);
                    String appIconDestPath = cursor.getString(7);
                    String signature = cursor.getString(8);

                    long downloadBytes = cursor.getLong(9);
                    long totalDownloadBytes = cursor.getLong(10);
                    long fileLength = cursor.getLong(11);
                    long totalFileLength = cursor.getLong(12);
                    int state = cursor.getInt(13);
                    int gameId = cursor.getInt(14);
                    int obbonly = cursor.getInt(15);

                    DownloadRecord record = new DownloadRecord(pkgName,
                            appName,
                            versionName,
                            versionCode,
                            appUrl,
                            appDestPath,
                            appIconUrl,
                            appIconDestPath,
                            signature,
                            downloadBytes,
                            fileLength,
                            state, gameId, totalDownloadBytes, totalFileLength, obbonly == 1 ? true : false);
                    List<ObbRecord> obblist = loadObbListByPkgname(pkgName);
                    record.setObbRecordlist(obblist);
                    recordList.add(record);
                    cursor.moveToNext();
                }
            }
            return recordList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * -1 removes the version filter, so this returns the first row for the package whatever its
     * version.
     */
    public DownloadRecord getDownloadRecordByPkgName(String pkgNameParam) {
        return getDownloadRecordByPkgNameAndVersionCode(pkgNameParam, -1);
    }

    /**
     * Returns the first download_list row for the package, limited to one version unless
     * versionParam is -1, as a DownloadRecord with download_npk set. The package is bound as an
     * argument and the version is inlined. The method returns null when no row matches or the
     * query fails.
     */
    public DownloadRecord getDownloadRecordByPkgNameAndVersionCode(String pkgNameParam, int versionParam) {
        DownloadRecord record = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            String str = "SELECT pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, total_downloaded_bytes, file_length, total_file_length, state, game_id, download_obb_only ,download_npk" +
                    " FROM download_list WHERE pkg_name=?";

            if (versionParam != -1) {
                str = str + " and version_code=" + versionParam;
            }

            cursor = db.rawQuery(str, new String[]{pkgNameParam});

            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    String appName = cursor.getString(1);
                    String versionName = cursor.getString(2);

                    String appUrl = cursor.getString(4);
                    String appDestPath = cursor.getString(5);
                    String appIconUrl = cursor.getString(6);
                    String appIconDestPath = cursor.getString(7);
                    String signature = cursor.getString(8);

                    long downloadBytes = cursor.getLong(9);
                    long totalDownloadBytes = cursor.getLong(10);
                    long fileLength = cursor.getLong(11);
                    long totalFileLength = cursor.getLong(12);
                    int state = cursor.getInt(13);
                    int gameId = cursor.getInt(14);
                    int obbonly = cursor.getInt(15);
                    // When a version was given, the WHERE clause already forced the row's
                    // version_code to equal it, so the argument and column 3 hold the same value.
                    int versionCode = versionParam;
                    if (versionParam == -1) {
                        versionCode = cursor.getInt(3);
                    }
                    // npk stays 0 when the column can't be read
                    int npk = 0;
                    try {
                        npk = cursor.getInt(16);
                    } catch (Exception e) {

                    }

                    // pkgNameParam is used in place of column 0, which holds the same value
                    // because of the WHERE clause.
                    record = new DownloadRecord(pkgNameParam,
                            appName,
                            versionName,
                            versionCode,
                            appUrl,
                            appDestPath,
                            appIconUrl,
                            appIconDestPath,
                            signature,
                            downloadBytes,
                            fileLength,
                            state, gameId, totalDownloadBytes, totalFileLength, obbonly == 1 ? true : false);

                    record.setDownloadNpk(npk);
                    return record;
                }
                return record;
            }
            return record;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Returns {state, version_code} for the exact package and version, or null when that row is
     * missing or the query fails.
     */
    public int[] getDownloadRecordStateByPkgNameAndVersionCode(String pkgNameParam, int versionParam) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String str = "SELECT state, version_code" +
                    " FROM download_list WHERE pkg_name=? and version_code=" + versionParam;
            cursor = db.rawQuery(str, new String[]{pkgNameParam});
            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    int state = cursor.getInt(0);
                    int version = cursor.getInt(1);
                    return new int[]{state, version};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns {state, downloaded_bytes, file_length} as ints for the first row of the package,
     * whatever its version, or null when there is none.
     */
    public int[] getDownloadRecordStateAndProgressByPkgName(String pkgNameParam) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            String str = "SELECT state, downloaded_bytes, file_length" + " FROM download_list WHERE pkg_name=?";
            cursor = db.rawQuery(str, new String[]{pkgNameParam});
            if (cursor.moveToFirst()) {
                if (!cursor.isAfterLast()) {
                    int state = cursor.getInt(0);
                    int progress = cursor.getInt(1);
                    int fileLength = cursor.getInt(2);
                    return new int[]{state, progress, fileLength};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Inserts an OBB row with the package name and signature bound as the two ? arguments, and the
     * URL and destination path escaped and inlined. State, downloaded_bytes and file_lenght are
     * not written here; updateObbRecord fills them later. INSERT OR IGNORE skips the row if the
     * table's constraints reject it.
     */
    public synchronized void addObbRecord(ObbRecord record) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = Util.getThreadSafeStringBuilder();
            sb.append("INSERT OR IGNORE INTO obb_info (pkg_name, obb_url, obb_dest_path, signature) VALUES ").append("(?, '").append(Util.escapeDBSingleQuotes(record.getObbUrl())).append("', '").append(Util.escapeDBSingleQuotes(record.getObbDestPath())).append("', ?)");
            db.execSQL(sb.toString(), new Object[]{record.getPkgName(), record.getSignature()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same -1 skipping pattern as updateDownloadRecord, over downloaded_bytes, file_lenght and
     * state. Rows are matched by package and signature rather than version. For example, ("a",
     * "s", -1, 900, 1) gives UPDATE obb_info SET file_lenght=900, state=1 WHERE pkg_name='a' and
     * signature ='s'. When all three values are -1, no statement runs.
     */
    public void updateObbRecord(String pkgNameParam, String signatureParam, long downloadedBytesParam
            , long fileLengthParam, int stateParam) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = null;

            if (downloadedBytesParam != -1) {
                sb = new StringBuilder("UPDATE obb_info SET ").append("downloaded_bytes").append('=').append(downloadedBytesParam);
            }
            if (fileLengthParam != -1) {
                if (sb != null) {
                    sb.append(", ").append("file_lenght").append('=').append(fileLengthParam);
                } else {
                    sb = new StringBuilder("UPDATE obb_info SET ").append("file_lenght").append('=').append(fileLengthParam);
                }
            }
            if (stateParam != -1) {
                if (sb != null) {
                    sb.append(", ").append("state").append('=').append(stateParam);
                } else {
                    sb = new StringBuilder("UPDATE obb_info SET ").append("state").append('=').append(stateParam);
                }
            }
            if (sb != null) {
                sb.append(" WHERE pkg_name='").append(Util.escapeDBSingleQuotes(pkgNameParam)).append('\'')
                        .append(" and signature ='").append(Util.escapeDBSingleQuotes(signatureParam)).append("'");

                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives direct access to the notification DAO that the forwarding methods below use.
     */
    public NotificationDAO getNotificationDAO() {
        return mNotificationDAO;
    }

    @Deprecated
    public void insertNotifications(final NotificationsInfo notificationsInfo) {
        mNotificationDAO.insertNotifications(notificationsInfo);
    }

    public void updateNotificationsStatus(final int noticeId, final int status) {
        mNotificationDAO.updateNotificationsStatus(noticeId, status);
    }

    public void updateNotificationsStatus(NotificationsInfo noticeInfo) {
        mNotificationDAO.updateNotificationsStatus(noticeInfo);
    }

    /**
     * Both arguments go to NotificationDAO as given, a null subType included; this class adds no
     * filtering of its own.
     */
    public List<NotificationsInfo> getNotificationsForShow(int status, Integer subType) {
        return mNotificationDAO.getNotificationsForShow(status, subType);
    }

    public List<NotificationsInfo> getNotificationsForLockScreenShow() {
        return mNotificationDAO.getNotificationsForLockScreenShow();
    }

    @Deprecated
    public NotificationsInfo getNotificationsForShowByCode(int code) {
        return mNotificationDAO.getNotificationsForShowByCode(code);
    }

    @Deprecated
    public List<NotificationsInfo> getNotificationsList() {
        return mNotificationDAO.getNotificationsList();
    }
}
