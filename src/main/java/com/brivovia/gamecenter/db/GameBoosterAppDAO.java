/*
 * Reads and writes the game-booster app list, one row per package with a status and a popularity
 * score, using the lock-waiting database getters of BaseDAO. The two list queries turn each stored
 * package name into a GameBoosterAPP through Util.getGameBoosterAPPInfo and collect the names for
 * which it returns null. Those rows are deleted only after the cursor scan ends. Removing an app
 * only sets its status to 2, while deleting drops the row. Every method prints and swallows
 * exceptions, so callers get no error, and a list may come back empty or partial.
 */
package com.brivovia.gamecenter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivovia.gamecenter.model.GameBoosterAPP;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.Util;

import java.util.ArrayList;
import java.util.List;

public class GameBoosterAppDAO extends BaseDAO {

    /**
     * Must match BrivoViaDBHelper.GAMEBOOSTERAPP_TABLE_NAME, the table that the helper creates.
     */
    public static final String GAMEBOOSTERAPP_TABLE_NAME = "gamebooster_app";

    public GameBoosterAppDAO(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * INSERT OR IGNORE on the pkg_name key means an app already in the table keeps its stored
     * status and popular, and updateGameBoosterAppStatus is the way to change them. The package
     * name goes through Util.escapeDBSingleQuotes before it is placed inside quotes.
     */
    public void addGameBoosterApp(GameBoosterAPP gameBoosterAPP) {
        try{
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sqlBuffer = Util.getThreadSafeStringBuilder();
            sqlBuffer.append("INSERT OR IGNORE INTO ").append(GAMEBOOSTERAPP_TABLE_NAME)
                    .append(" (pkg_name,status, popular) VALUES ")
                    .append("('")
                    .append(Util.escapeDBSingleQuotes(gameBoosterAPP.getPackageName()))
                    .append("', '").append(gameBoosterAPP.getStatus())
                    .append("', '").append(gameBoosterAPP.getPopular()).append("')");
            db.execSQL(sqlBuffer.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes status and popular to the row whose pkg_name matches, binding the name as an
     * argument. If no row matches, nothing is written and no row is added.
     */
    public synchronized void updateGameBoosterAppStatus(GameBoosterAPP gameBoosterAPP) {
        try{
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", gameBoosterAPP.getStatus());
            cv.put("popular", gameBoosterAPP.getPopular());
            String where = "pkg_name=?";
            String[] whereValues = new String[] { gameBoosterAPP.getPackageName() };
            db.update(GAMEBOOSTERAPP_TABLE_NAME, cv, where, whereValues);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Drops the row outright, unlike removeGameBoosterApp, and logs the statement it executed.
     */
    public void deleteGameBoosterApp(String name){
        try{
            SQLiteDatabase db = getWritableDatabase();
            String sql = "DELETE FROM " + GAMEBOOSTERAPP_TABLE_NAME + " WHERE pkg_name='"
                    + Util.escapeDBSingleQuotes(name) + "'";
            db.execSQL(sql);
            LogUtils.i(sql);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Marks the app with status 2 instead of deleting it, so
     * getGameBoosterAppListByStatus(context, 2) still returns it. The status of the passed object
     * is changed as well.
     */
    public void removeGameBoosterApp(GameBoosterAPP gameBoosterAPP){
        gameBoosterAPP.setStatus(2);
        updateGameBoosterAppStatus(gameBoosterAPP);
    }

    /**
     * Returns apps ordered by popular, highest first, each carrying its stored status. For rows A
     * (popular 5), B (popular 3, for which Util returns null) and C (popular 1), the result is [A,
     * C] and B's row is deleted.
     */
    public List<GameBoosterAPP> getGameBoosterAppList(Context context){
        Cursor cursor = null;
        String pkgName;
        List<GameBoosterAPP> list = new ArrayList<GameBoosterAPP>();
        List<String> invalidList = new ArrayList<String>();
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("SELECT pkg_name, status FROM "+
                                 GAMEBOOSTERAPP_TABLE_NAME+" ORDER BY popular DESC", null);
            if(cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                    GameBoosterAPP gameBoosterAPP = Util.getGameBoosterAPPInfo(context, pkgName);
                    if(null != gameBoosterAPP){
                        gameBoosterAPP.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                        list.add(gameBoosterAPP);
                    }else{
                        invalidList.add(pkgName);
                    }
                    cursor.moveToNext();
                }
            }

            // Deletion waits until the scan has ended, so the table is not changed under the open
            // cursor. If the scan throws, no rows are deleted and the list built so far is
            // returned.
            for(String name : invalidList){
                deleteGameBoosterApp(name);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(null != cursor){
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Follows the same flow as getGameBoosterAppList but filters by status and has no ORDER BY, so
     * rows come back in whatever order SQLite yields. Each returned app gets the status argument
     * rather than a value read from its row.
     */
    public List<GameBoosterAPP> getGameBoosterAppListByStatus(Context context, int status){
        Cursor cursor = null;
        String pkgName;
        List<GameBoosterAPP> list = new ArrayList<GameBoosterAPP>();
        List<String> invalidList = new ArrayList<String>();
        try{
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("SELECT pkg_name FROM "+GAMEBOOSTERAPP_TABLE_NAME+
                                 " WHERE status='"+ status+"'", null);
            if(cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                    GameBoosterAPP gameBoosterAPP = Util.getGameBoosterAPPInfo(context, pkgName);
                    if(null != gameBoosterAPP){
                        gameBoosterAPP.setStatus(status);
                        list.add(gameBoosterAPP);
                    }else{
                        invalidList.add(pkgName);
                    }
                    cursor.moveToNext();
                }
            }

            for(String name : invalidList){
                deleteGameBoosterApp(name);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(null != cursor){
                cursor.close();
            }
        }
        return list;
    }
}
