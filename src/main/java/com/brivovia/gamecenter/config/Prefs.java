/*
 * Holds the preference key names and helpers for reading and writing the "BrivoViaClient"
 * SharedPreferences file, which is reached through the BrivoViaApplication singleton. Simple
 * values go through putObj, which picks the typed Editor setter from the value's runtime class and
 * then saves the change. storeObject and getObject keep arbitrary objects in app-private files
 * named by the key, using Java serialization. The search history is kept under
 * PRE_KEY_SEARCH_HISTORY as one delimited string: putSearchHistory reads it back through
 * getSearchHistory, moves or trims entries, and writes the whole string again.
 */
package com.brivovia.gamecenter.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.brivovia.gamecenter.BrivoViaApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Prefs {

    public static final String SHARED_PREFERENCE_NAME = "BrivoViaClient";

    public static final String PRE_KEY_FIRST_START_TIMESTAMP = "tmp_first_start_ts";

    // key是第一次唤醒的时间
    public static final String PRE_KEY_INIT_TIME = "pre_key_init_time";
    public static final String PRE_KEY_SEARCH_HISTORY = "pre_key_search_history";
    public static final String PRE_KEY_SEARCH_HOTKEYS = "pre_key_search_hotkeys";
    public static final String PRE_KEY_KEYWORDS_TIME = "search_keywords_time";
    public static final String PRE_KEY_CLEAN_GUILD = "cleanGuild";
    public static final String PRE_KEY_SAVE_MODE = "saveMode";
    public static final String PRE_KEY_SAVE_MODE_GUILD = "saveModeGuild";

    public static final String PRE_KEY_FASTDOWNLOAD = "pre_key_max_category";
    /**
     * Interval in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours and fits
     * easily in an int.
     */
    public static final int GAMEINFO_UPDATE_INTERVAL = 2 * 60 * 60 * 1000;

    /**
     * 游戏的信息的最后更新时刻，单位:ms
     */
    public static final String PREF_KEY_GAME_INFO_LAST_UPDATE_TIME = "pref_game_info_last_update_time";

    /**
     * 缓存对应的gameInfoCollection的key
     */
    public static final String PREF_KEY_GAME_INFO_COLLECTION = "pref_game_id_info";

    /**
     * 缓存对应的gameInfo的key
     */
    public static final String PREF_KEY_GAME_INFO = "pref_game_info";

     /**+
     *
      把从服务端获取的数据存入文件中，用list类型表示，key用pref_applist
     */
    public static final String PREF_KEY_APPLIST = "pref_applist";

     /**+
     *
     把从服务端获取的数据存入文件中，用list类型表示，key用pref_gamelist
     */
    public static final String PREF_KEY_GAMELIST = "pref_gamelist";

    /**
     * 缓存对应的pkgInfo更新时间的key
     */
    public static final String PREF_KEY_PKGINFO_LAST_UPDATE_TIME = "pref_pkginfo_last_update_time";

    public static final String PREF_KEY_HOME_NEWUSER = "pref_key_home_newuser";
    public static final String PREF_KEY_USER_GUIDE = "pref_key_user_guide";
    public static final String PREF_KEY_CHANNEL_ID = "pref_channel_id";

    public static final String PREF_KEY_INIT_VERSION_NAME = "pref_init_version_name";

    /** 时间戳是否有效 */
    public static final String PREF_KEY_INIT_TIME_VALIDA = "pref_init_time_valida";

    /**
     * 盒子最后一次加载的时间戳,毫秒
     */
    public static final String PREF_BOOSTER_LOAD_TIMESTAMP = "pref_booster_load_timestamp";

    /**
     * 新手引导过闪屏位置的缓存key
     */
    public static final String PREF_KEY_BOOSTER_GUIDE = "pref_key_booster_guide";

    /**
     * 是否从谷歌市场下载客户端的缓存key
     */
    public static final String PREF_KEY_CLIENT_FROM_GP = "pref_isclient_down_from_gp";

    /**
     * 是否首次打开客户端的缓存key
     */
    public static final String PREF_OPEN_CLENT_FIRST = "pref_open_clent_first";

    /*
     * 下载服务器版本号
     */
    public static final String PREF_KEY_HOME_INDEX_VER = "pref_key_home_index_ver";

    /*
     * 新手指南版本号
     */
    public static final String PREF_KEY_HOME_INDEX_NEWUSER = "pref_key_home_index_newuser";

    /*
     * 软件升级内容Json文本
     */
    public static final String PREF_KEY_HOME_INDEX_DATA = "pref_key_home_index_data";

    /*
     * GCM发送的ID
     */
    public static final String PREF_KEY_GCM_SEND_ID = "pref_key_gcm_send_id";

    /*
     * GCM返回的ID
     */
    public static final String PREF_KEY_GCM_ID = "pref_key_gcm_id";

    /*
     * 是否具有GCM功能
     */
    public static final String PREF_KEY_HAS_GCM = "pref_key_has_gcm";

    /*
     * 拒绝升级时间戳
     */
    public static final String PREF_KEY_LAST_REJECT_UPGRADE_TIMESTAMP = "pref_last_reject_upgrade_timestamp";

    /*
     * 上次注册GCM时的时间戳
     */
    public static final String PREF_KEY_LAST_GCM_REGISTER_TIMESTAMP = "pref_last_gcm_register_timestamp";

    /*
     * 无效的GCM发送ID集合
     */
    public static final String PREF_KEY_GCM_INVAILD_SEND_ID = "pref_key_gcm_invaild_send_id";

    /**
     * GCM的开关
     */
    public static final String PREF_KEY_RECEIVE_NOTIFICATIONS="pref_receive_notifications";

    /**
     * 非WiFi环境下下载时是否提醒
     */
    public static final String PREF_KEY_ALERT_ON_DOWNLOAD_IN_NONE_WIFI_ENVIRONMENT="none_wifi_alert";

    /**
     * 当前已解压的包数据库版本记录
     */
    public static final String PREF_KEY_CURRENT_UNZIPPED_PKGS_DATABASE_VERSION = "pref_key_cur_pkgs_db";

    public static final String PREF_KEY_PKGS_DATABASE_EFFECTIVE_TIME = "pref_key_pkgs_database_effective_time";
    public static final String PREF_KEY_REFRESH_DATA_TIMESTAMP = "pref_key_pull_refresh_data_timestamp";

    public static final String PREF_KEY_CLIENT_START_UP_LAST_TIME = "pre_key_client_start_up_last_time";


    public static final String PREF_KEY_NPK_DOWNLOAD_WIFI = "pref_key_npk_download_wifi";

    public static final String PREF_KEY_UUID = "pref_uuid";

    public static final String PREF_KEY_POSTED_DEVICE_SPECS = "pref_posted_device_specs";
    public static final String SETTING_NOTIFICATIONS_TIME = "setting_notifications_time";
    public static final String SETTING_STATE_TIME = "setting_state_time";

    public static final String PRE_KEY_FIRST_TIME_FOR_MSG  = "pre_key_first_time_for_msg";
    public static final String PRE_KEY_SCREEN_MSG_SHOW_TIMESTAMP  = "pre_key_screen_msg_show_timestamp";
    public static final String PRE_KEY_SCREEN_MSG_CLOSE_COUNT  = "pre_key_screen_msg_close_count";
    public static final String PREF_KEY_GOOGLEPLAY_REFERRER  = "pref_key_googleplay_referrer";
    public static final String PREF_KEY_CLIENT_VERSION  = "pref_key_client_version";
    public static final String PRE_KEY_HAS_REAL_ASSIGNED_CHANNEL  = "pref_key_has_reassigned_chaanel";

    public static final String PREF_CREATE_SHORTCUT  = "pref_create_shortcut";
    public static final String PREFS_KEY_SHORTCUT_APP = "prefs_key_shortcut"; //快捷方式游戏id
    public static final String PREFS_KEY_SHORTCUT_GAMEBOOSTER = "prefs_key_shortcut_gamebooster"; //快捷方式游戏器id
    public static final String PREFS_KEY_EFFICIENT_MODE = "efficient_mode"; //高效模式
    public static final String PREFS_KEY_BUILD_SERIES_NUMBER = "prefs_key_build_series_number"; //构建流水号

    /**
     * Cached MODE_PRIVATE preferences instance. It is filled lazily by getSharedPreferences()
     * without locking, and the mode-taking helpers never read it.
     */
    private static SharedPreferences mPrefs = null;

    /**
     * Lazily fetches and caches the private preferences. The first call needs
     * BrivoViaApplication.getInstance() to already return a live application.
     */
    public static SharedPreferences getSharedPreferences() {
        if (mPrefs == null) {
            mPrefs = getSharedPreferences(Context.MODE_PRIVATE);
        }
        return mPrefs;
    }

    /**
     * Looks up the named preferences file each time with the given mode and bypasses the cache.
     * putObj and getEditor(int) write through this path.
     */
    private static SharedPreferences getSharedPreferences(int mode) {
        return BrivoViaApplication.getInstance().getSharedPreferences(SHARED_PREFERENCE_NAME, mode);
    }

    /**
     * Checks the value's type in order: Boolean, Integer, Long, String, Float. Any other value,
     * including null, falls through to the Set<String> cast. A Double or another non-Set type
     * therefore throws ClassCastException at that cast, before anything is saved.
     */
    public static void putObj(int preMode, String key, Object value) {
        final Editor mEditor = getSharedPreferences(preMode).edit();

        if (value instanceof Boolean) {
            mEditor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            mEditor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            mEditor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            mEditor.putString(key, (String) value);
        } else if (value instanceof Float) {
            mEditor.putFloat(key, (Float) value);
        } else {
            putStringSet(mEditor, key, (Set<String>) value);
        }

        // apply() queues the write and returns at once without reporting failure. commit() writes
        // synchronously on the older API levels that lack apply().
        if (Build.VERSION.SDK_INT >= 9) {
            mEditor.apply();
        } else {
            mEditor.commit();
        }
    }

    /**
     * putStringSet needs API 11, which the annotation marks. It only stages the value on the given
     * editor and returns that same editor. Saving is left to the caller, as putObj does right
     * after.
     */
    @TargetApi(11)
    public static Editor putStringSet(Editor mEditor, String key,
                                      Set<String> value) {
        mEditor.putStringSet(key, value);
        return mEditor;
    }

    /**
     * Shorthand for writing to the private preferences file, as putSearchHistory does for the
     * history string.
     */
    public static void putObj(String key, Object value) {
        putObj(Context.MODE_PRIVATE, key, value);
    }

    /**
     * Returns a fresh editor each call. Nothing is saved until the caller runs apply() or commit()
     * on it.
     */
    public static Editor getEditor(int preMode) {
        return getSharedPreferences(preMode).edit();
    }

    public static Editor getEditor() {
        return getSharedPreferences().edit();
    }

    /**
     * Serializes value into an app-private file whose name is the key, replacing any earlier
     * contents. The method is synchronized on the class, so two stores never interleave. A value
     * that is not Serializable, or any I/O error, is only printed and the method returns normally.
     */
    public static synchronized void storeObject(Context context, String key,
                                                Object value) {
        ObjectOutputStream os = null;
        try {
            FileOutputStream fos = context.openFileOutput(key,
                    Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(value);

            // 提交写入
            fos.getFD().sync();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the FileOutputStream under it. Errors while
            // closing are ignored.
            if (os != null) {
                try {
                    os.close();
                    os = null;
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * 获取序列化
     */
    public static Object getObject(Context context, String key) {
        // Returns null when no file exists for the key (silently) or when reading fails (stack
        // trace printed). Callers must cast the result and handle null. It does not share
        // storeObject's lock.
        ObjectInputStream is = null;
        FileInputStream fis = null;
        Object object = null;
        try {
            fis = context.getApplicationContext().openFileInput(
                    key);
            is = new ObjectInputStream(fis);
            object = is.readObject();
        } catch (FileNotFoundException e) {

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If the ObjectInputStream was built, closing it closes fis too. The else branch
            // covers a failure inside the ObjectInputStream constructor, for example an empty or
            // damaged file header, where only fis is open.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (Exception e) {

                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }
        }
        return object;
    }

    public static List<String> getSearchHistory(Context context) {
        String history = getSharedPreferences().getString(PRE_KEY_SEARCH_HISTORY, "");
        List<String> result = new ArrayList<String>();
        if (history.length() > 0) {
            String[] history_array = history.split("@&@");
            if (history_array.length > 0) {
                for (String historyItem : history_array) {
                    result.add(historyItem);
                }
            }
        }
        return result;
    }

    /**
     * Moves the keyword to the newest end and keeps at most 10 entries. For example, with [a..j]
     * stored, adding "k" drops "a" and appends "k", while adding "c" removes "c" from its old
     * place and appends it, so the size stays 10. A keyword containing "@&@" comes back as several
     * entries.
     */
    public static void putSearchHistory(Context context, String keyword) {
        List<String> old_keywords = getSearchHistory(context);
        if (old_keywords == null) {
            old_keywords = new ArrayList<String>();
        }
        int index = -1;
        for (int i = 0; i < old_keywords.size(); i++) {
            if (keyword.equals(old_keywords.get(i))) {
                index = i;
                break;
            }
        }
        // A duplicate is removed instead of trimming the oldest entry. The list size does not grow
        // in that case, so the cap still holds.
        if (index >= 0 && index < old_keywords.size()) {
            old_keywords.remove(index);
        } else if (old_keywords.size() >= 10) {
            old_keywords.remove(0);
        }
        old_keywords.add(keyword);
        // Every entry, including the last, is followed by the delimiter. The trailing empty piece
        // is discarded again when getSearchHistory splits the string.
        String put_value = "";
        for (String keywordItem : old_keywords) {
            put_value += keywordItem + "@&@";
        }
        // Saves the full rebuilt string as a String preference through the asynchronous apply path
        // on newer API levels.
        putObj(PRE_KEY_SEARCH_HISTORY, put_value);
    }
}
