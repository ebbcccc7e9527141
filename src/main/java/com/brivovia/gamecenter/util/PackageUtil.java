/*
 * Collects information about installed applications and about this app itself. getPackageList
 * builds a JSON object keyed by package name, giving the version code, channel id and game id of
 * each non-system installed app. It does this only when stored game info exists and the set of
 * installed packages has changed since its last run, and it saves that set in preferences as it
 * goes. The static helpers read this app's own version code and name, and read a channel id from
 * the first line of an encoded stream.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import cn.uc.security.MessageDigest;

import com.brivovia.gamecenter.config.Prefs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备上的应用信息
 *
 */
public class PackageUtil {

    public static final String PREF_KEY_APP_LIST = "pre_key_app_list";
    public static final String APPLIST_VERSION_CODE = "versionCode";
    public static final String APPLIST_PACKAGE_NAME = "pkgName";
    public static final String APPLIST_GAME_ID = "gameid";
    public static final String APPLIST_CH = "ch";

    public JSONObject getPackageList(Context context) {
        JSONObject result;
        JSONObject applistJson = new JSONObject();
        try {
            SharedPreferences pref = Prefs.getSharedPreferences();

            // 获取游戏信息
            String allGameIdString = pref.getString("pref_game_id_info", "{}");

            JSONObject allGameJson = new JSONObject(allGameIdString);
            // With the default "{}" or any other empty stored object, nothing is scanned and an
            // empty object is returned.
            if (allGameJson.length() == 0) {
                // 当前无游戏信息
                return applistJson;
            }

            PackageManager pm = context.getPackageManager();
            List<PackageInfo> piList = pm.getInstalledPackages(0);
            // Sorting by name keeps the joined string the same whatever order the package manager
            // returns.
            Collections.sort(piList, new Comparator<PackageInfo>() {
                @Override
                public int compare(PackageInfo lhs, PackageInfo rhs) {
                    return lhs.packageName.compareTo(rhs.packageName);
                }
            });

            StringBuilder allAppNew = new StringBuilder();
            String selfPkgName = context.getPackageName();
            for (PackageInfo info : piList) {
                if (!selfPkgName.equals(info.packageName)) {
                    allAppNew.append(info.packageName);
                }
            }

            String allAppOld = pref.getString(PREF_KEY_APP_LIST, null);
            // Compares the hash codes of the joined names and the saved list; an equal hash
            // returns an empty object, so callers get data only on the first run or after the
            // installed set changes.
            if (allAppOld != null && allAppNew.toString().hashCode() == allAppOld.hashCode()) {
                return applistJson;
            }
            // The new list is saved before the JSON is built, so a JSONException below still
            // leaves it stored, and the next call with the same apps returns empty.
            Prefs.putObj(PREF_KEY_APP_LIST, allAppNew.toString());

            // Skips system apps and any package whose name starts with com.google, com.android,
            // com.miui or this app's own package name.
            for (PackageInfo pi : piList) {

                // 排除系统APK
                if (((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                        || pi.packageName.startsWith("com.google")
                        || pi.packageName.startsWith("com.android")
                        || pi.packageName.startsWith("com.miui")
                        || pi.packageName.startsWith(context.getPackageName())) {
                    // 1 为系统APK。非系统APK为0
                    continue;
                }

                // Each kept app maps to pkgName, versionCode, ch and gameid; ch is "" when no
                // channel is found, and gameid is 0 when the stored info has no entry for the
                // package.
                JSONObject json = new JSONObject();
                json.put(APPLIST_PACKAGE_NAME, pi.packageName);
                json.put(APPLIST_VERSION_CODE, pi.versionCode);

                String ch = BusinessUtil.getChannelId(context, pi.packageName);
                if (ch != null && !"".equals(ch)) {
                    json.put(APPLIST_CH, ch);
                } else {
                    json.put(APPLIST_CH, "");
                }
                // gameid
                if (allGameJson.has(pi.packageName)) {
                    JSONObject tempJsonObject = allGameJson.getJSONObject(pi.packageName);
                    json.put(APPLIST_GAME_ID, tempJsonObject.getInt("game_id"));
                } else {
                    json.put(APPLIST_GAME_ID, 0);
                }
                // 以包名为KEY
                applistJson.put(pi.packageName, json);
            }

            result = applistJson;

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error gives an empty object rather than a partial one.
            result = new JSONObject();
        }
        return result;
    }

    /**
     * 获取当前应用的 VersionCode
     */
    public static String getVersionCode(Context context) {
        try {
            // Any failure, including a missing package, gives null instead of throwing.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取当前应用的 VersionName
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the channel read from the first line of the stream, or "" when the stream is empty
     * or any step fails.
     */
    public static String deCodeCh(InputStream in) {
        BufferedReader br = null;
        String ch = "";
        try {
            br = new BufferedReader(new InputStreamReader(in));
            String ca = br.readLine();
            if (ca != null) {
                // The line is Base64-decoded, then decoded in place with the key from
                // BusinessUtil.
                byte[] data = Base64.decode(ca, Base64.DEFAULT);
                // 解码结果写回 data
                MessageDigest.m9Decode(data, BusinessUtil.M9_SECRET_KEY);
                // Drops the first 8 and the last 2 bytes, e.g. 30 decoded bytes leave bytes 8 to
                // 27; fewer than 10 bytes throw, and the catch gives "".
                ch = new String(data, 8, data.length - 10);
                String ass[] = ch.split("=");
                // Keeps the text between the first '=' and any later one; with no '=' the index
                // fails and the catch gives "".
                ch = ass[1];
            }
        } catch (Exception e) {
            ch = "";
        } finally {

            // Closing the reader also closes the given stream; errors on close are ignored.
            try {
                if (br != null) {
                    br.close();
                }

            } catch (Exception e) {

            }

        }

        return ch;
    }

}
