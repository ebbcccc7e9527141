/*
 * Stores and reads push notification records in one SQLite table, notifications_tb, using the
 * database handles from BaseDAO. Writes build SQL text by appending values: text fields go through
 * Util.escapeDBSingleQuotes inside quoted literals, while show_start, show_end and category are
 * bound as ? arguments. Reads map each cursor row to a NotificationsInfo the same way: the first
 * sixteen columns by position, and the last three by column name. Every method catches and prints
 * its own exceptions, so a failed write does nothing visible and a failed read yields an empty
 * list, a partial list or null.
 */
package com.brivovia.gamecenter.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知列表数据访问对象
 */
public class NotificationDAO extends BaseDAO {


    /**
     * 表名
     */
    public static final String NOTIFICATIONS_TABLE_NAME = "notifications_tb";


    /**
     * The helper goes to BaseDAO, which supplies the getWritableDatabase and getReadableDatabase
     * calls used by every method here.
     */
    public NotificationDAO(SQLiteOpenHelper helper) {
        super(helper);
    }


    /**
     * 插入单条通知记录
     *
     * @param info NotificationsInfo
     */
    public void insertNotifications(NotificationsInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
            // INSERT OR REPLACE means a row that conflicts on a unique constraint is deleted and
            // this one takes its place. There are three ? placeholders: two in the show_start and
            // show_end slots and one at the end for category.
            sqlBuffer.append("INSERT OR REPLACE INTO ").append(NOTIFICATIONS_TABLE_NAME).append(" (code, type, title, content, show_time, url, status, valid_start, valid_end, show_start, show_end, from_gcm, notify_type, icon_url, icon_big_url, icons, download_btn_show, has_dpk, category) VALUES ").append("('").append(info.code).append("', '").append(info.type).append("', '").append(Util.escapeDBSingleQuotes(info.title)).append("', '").append(Util.escapeDBSingleQuotes(info.content)).append("', '").append(info.show_time).append("', '").append(Util.escapeDBSingleQuotes(info.url)).append("', '").append(info.status).append("', '").append(info.valid_start).append("', '").append(info.valid_end).append("', ?, ?, '").append(info.fromGcm).append("', '").append(info.notify_type).append("', '").append(Util.escapeDBSingleQuotes(info.icon_url)).append("', '").append(Util.escapeDBSingleQuotes(info.icon_big_url)).append("', '").append(Util.escapeDBSingleQuotes(info.icons)).append("', '").append(info.download_btn_show).append("', '").append(info.has_dpk).append("', ?)");
            // The bind array must keep the order show_start, show_end, category so that it lines
            // up with the three placeholders.
            db.execSQL(sqlBuffer.toString(), new Object[]{info.show_start, info.show_end, info.category});
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller cannot tell whether the row
            // was stored.
            e.printStackTrace();
        }
    }

    /**
     * 更新推送消息状态
     */
    public void updateNotificationsStatus(int code, int status) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            // Both values are ints appended unquoted; for example, code 7 and status 2 give
            // "UPDATE notifications_tb SET status=2 WHERE code=7". If no row has that code,
            // nothing changes and no error is raised.
            sb.append("UPDATE ").append(NOTIFICATIONS_TABLE_NAME).append(" SET status=").append(status).append(" WHERE code=").append(code);
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按 code 更新整条推送消息
     */
    public void updateNotificationsStatus(NotificationsInfo notificationsInfo) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            // Every column except code is overwritten from the object, and code picks the row.
            // Numeric fields are appended bare, and string fields are escaped and wrapped in
            // single quotes. Unlike insertNotifications, no row is created when the code is
            // absent.
            sb.append("UPDATE ").append(NOTIFICATIONS_TABLE_NAME)
                    .append(" SET type=").append(notificationsInfo.type)
                    .append(" , title='").append(Util.escapeDBSingleQuotes(notificationsInfo.title)).append("'")
                    .append(" , content='").append(Util.escapeDBSingleQuotes(notificationsInfo.content)).append("'")
                    .append(" , show_time=").append(notificationsInfo.show_time)
                    .append(" , url='").append(Util.escapeDBSingleQuotes(notificationsInfo.url)).append("'")
                    .append(" , status=").append(notificationsInfo.status)
                    .append(" , valid_start=").append(notificationsInfo.valid_start)
                    .append(" , valid_end=").append(notificationsInfo.valid_end)
                    .append(" , show_start=?")
                    .append(" , show_end=?")
                    .append(" , from_gcm=").append(notificationsInfo.fromGcm)
                    .append(" , notify_type=").append(notificationsInfo.notify_type)
                    .append(" , icon_url =").append("'").append(Util.escapeDBSingleQuotes(notificationsInfo.icon_url)).append("'")
                    .append(" , icon_big_url=").append("'").append(Util.escapeDBSingleQuotes(notificationsInfo.icon_big_url)).append("'")
                    .append(" , icons=").append("'").append(Util.escapeDBSingleQuotes(notificationsInfo.icons)).append("'")
                    .append(" , download_btn_show=").append(notificationsInfo.download_btn_show)
                    .append(" , has_dpk=").append(notificationsInfo.has_dpk)
                    .append(" , category=?").append(" WHERE code=").append(notificationsInfo.code);
            // The array order show_start, show_end, category matches the order of the three ?
            // markers in the SET and trailing category clause.
            db.execSQL(sb.toString(), new Object[]{notificationsInfo.show_start, notificationsInfo.show_end, notificationsInfo.category});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新推送消息状态
     */
    public void updateNotificationsStatusByCode(int code, int status) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            // Builds the same single-column status update as updateNotificationsStatus(int, int).
            sb.append("UPDATE ").append(NOTIFICATIONS_TABLE_NAME).append(" SET status=").append(status).append(" WHERE code=").append(code);
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取符合状态（及可选类型）的通知消息
     */
    public List<NotificationsInfo> getNotificationsForShow(int status, Integer type) {
        Cursor c = null;
        List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            // With status 1 and type 2, the text becomes "SELECT * FROM notifications_tb WHERE
            // status=1   and type=2". A null type drops the type filter, so every row with that
            // status is returned.
            sb.append("SELECT * FROM ").append(NOTIFICATIONS_TABLE_NAME).append(" WHERE")
                    .append(" status=").append(status)
                    .append(" ");

            if (type != null) {
                sb.append("  and type=").append(type);
            }

            c = db.rawQuery(sb.toString(), null);
            // moveToFirst returns false on an empty result, and the empty list is then returned.
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Columns 0 to 15 are read by position, so this relies on the table's physical
                    // column order matching the constructor's parameter order. The last three
                    // columns are found by name. An exception here ends the loop, and the rows
                    // already added are still returned.
                    NotificationsInfo info = new NotificationsInfo(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
                            c.getLong(4), c.getString(5), c.getInt(6), c.getLong(7), c.getLong(8), c.getString(9), c.getString(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getString(15)
                            , c.getInt(c.getColumnIndex("download_btn_show")), c.getInt(c.getColumnIndex("has_dpk")), c.getString(c.getColumnIndex("category")));
                    list.add(info);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released even when the query or the
            // mapping throws.
            if (c != null) {
                c.close();
            }
        }
        // Never null; errors and empty results both give an empty list.
        return list;
    }

    /**
     * 获取锁屏展示用的通知（状态为 0 或 1）
     */
    public List<NotificationsInfo> getNotificationsForLockScreenShow() {
        Cursor c = null;
        List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            // The row must have one of the two status values WAITSHOW or SHOWED, and must also
            // differ from CLICKED and LOCK_SCREEN_SHOWED, all taken from NotificationsPushService
            // constants.
            sb.append("SELECT * FROM ").append(NOTIFICATIONS_TABLE_NAME)
                    .append(" WHERE (status=").append(NotificationsPushService.NOTIFICATIONS_STATUS_WAITSHOW)
                    .append(" ");
            sb.append(" or status=").append(NotificationsPushService.NOTIFICATIONS_STATUS_SHOWED).append(") and ")
            .append(" status <>").append(NotificationsPushService.NOTIFICATIONS_STATUS_CLICKED).append(" and ")
            .append(" status <>").append(NotificationsPushService.NOTIFICATIONS_STATUS_LOCK_SCREEN_SHOWED);

            // The built text reads "... WHERE (status=A  or status=B) and  status <>C and  status
            // <>D", with the constants' values in place of A to D.
            c = db.rawQuery(sb.toString(), null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Uses the same positional and by-name column mapping as
                    // getNotificationsForShow.
                    NotificationsInfo info = new NotificationsInfo(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
                            c.getLong(4), c.getString(5), c.getInt(6), c.getLong(7), c.getLong(8), c.getString(9), c.getString(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getString(15)
                            , c.getInt(c.getColumnIndex("download_btn_show")), c.getInt(c.getColumnIndex("has_dpk")), c.getString(c.getColumnIndex("category")));
                    list.add(info);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Looks up a single notification by its code and maps only the first matching row.
     */
    public NotificationsInfo getNotificationsForShowByCode(int code) {
        Cursor c = null;
        NotificationsInfo info = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT * FROM ").append(NOTIFICATIONS_TABLE_NAME).append(" WHERE")
                    .append(" code=").append(code)
                    .append(" ");
            c = db.rawQuery(sb.toString(), null);
            // If no row matches, or an error occurs before mapping, info stays null, so callers
            // must handle a null return.
            if (c.moveToFirst()) {
                info = new NotificationsInfo(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
                        c.getLong(4), c.getString(5), c.getInt(6), c.getLong(7), c.getLong(8), c.getString(9), c.getString(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getString(15)
                        , c.getInt(c.getColumnIndex("download_btn_show")), c.getInt(c.getColumnIndex("has_dpk")), c.getString(c.getColumnIndex("category")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }


    /**
     * 获取通知列表
     *
     * @return List<NotificationsInfo>
     */
    public List<NotificationsInfo> getNotificationsList() {
        Cursor c = null;
        List<NotificationsInfo> list = new ArrayList<NotificationsInfo>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            StringBuilder sb = new StringBuilder();
            // There is no WHERE or ORDER BY, so all rows come back in whatever order SQLite
            // returns them.
            sb.append("SELECT * FROM ").append(NOTIFICATIONS_TABLE_NAME);
            c = db.rawQuery(sb.toString(), null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // The mapping matches the other readers. If it fails partway, the list holds
                    // only the rows converted before the exception.
                    NotificationsInfo info = new NotificationsInfo(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3),
                            c.getLong(4), c.getString(5), c.getInt(6), c.getLong(7), c.getLong(8), c.getString(9), c.getString(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getString(15)
                            , c.getInt(c.getColumnIndex("download_btn_show")), c.getInt(c.getColumnIndex("has_dpk")), c.getString(c.getColumnIndex("category")));
                    list.add(info);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // This is an empty list when the table is empty or the query fails.
        return list;
    }
}
