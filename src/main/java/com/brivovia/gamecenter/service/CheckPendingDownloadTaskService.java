package com.brivovia.gamecenter.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.util.LogUtils;
import com.brivovia.gamecenter.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the downloads asked for from outside the app, such as a web page link with a game id.
 * Each request is kept in Prefs until its download has started through the bound DownloadService,
 * so a request that could not start (no server answer, download service not bound yet) is tried
 * again by the next start, e.g. the one without a game id at app start-up.
 */
public class CheckPendingDownloadTaskService extends IntentService {

    /**
     * Called on the main thread after one or more requested downloads have started.
     */
    public static interface AddWebTaskCallback {
        public void onAddWebTask();
    }

    private static final String EXTRA_GAME_ID = "gameId";
    private static final String EXTRA_IS_9PK = "is9pk";

    /**
     * A JSON array of {"gameId": int, "is9pk": boolean}.
     */
    private static final String PREF_KEY_PENDING_DOWNLOAD_TASKS = "pref_key_pending_download_tasks";

    /**
     * How many times to wait 200 ms for the app to bind the download service.
     */
    private static final int BIND_WAIT_COUNT = 25;

    private static List<AddWebTaskCallback> mCallbackList = new ArrayList<AddWebTaskCallback>();

    public CheckPendingDownloadTaskService() {
        super("CheckPendingDownloadTaskService");
    }

    /**
     * @param gameInfo the game's JSON from the link; "hasdpk" 1 asks for the 9pk (APK plus data)
     *                 download.
     */
    public static void start(Context context, String gameId, JSONObject gameInfo) {
        start(context, gameId, gameInfo != null && gameInfo.optInt("hasdpk") == 1);
    }

    /**
     * With gameId null only the pending requests are tried.
     */
    public static void start(Context context, String gameId, boolean is9pk) {
        Intent intent = new Intent(context, CheckPendingDownloadTaskService.class);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        intent.putExtra(EXTRA_IS_9PK, is9pk);
        context.startService(intent);
    }

    public static void registerDownloadStateChangeCallback(AddWebTaskCallback callback) {
        if (!mCallbackList.contains(callback)) {
            mCallbackList.add(callback);
        }
    }

    public static void unRegisterDownloadStateChangeCallback(AddWebTaskCallback callback) {
        mCallbackList.remove(callback);
    }

    /**
     * IntentService runs the requests one at a time on its worker thread, so the pending list is
     * never read and written by two requests at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        JSONArray pendingTasks = loadPendingTasks();
        String gameId = intent.getStringExtra(EXTRA_GAME_ID);
        if (!TextUtils.isEmpty(gameId)) {
            addPendingTask(pendingTasks, gameId, intent.getBooleanExtra(EXTRA_IS_9PK, false));
        }
        if (pendingTasks.length() == 0) {
            return;
        }

        BrivoViaApplication app = BrivoViaApplication.getInstance();
        DownloadService downloadService;
        int i = 0;
        while ((downloadService = app.getBoundDownloadService()) == null) {
            if (i++ >= BIND_WAIT_COUNT) {
                LogUtils.d("download service not bound, requests stay pending");
                return;
            }
            SystemClock.sleep(200);
        }

        JSONArray leftTasks = new JSONArray();
        boolean added = false;
        for (int j = 0; j < pendingTasks.length(); j++) {
            JSONObject task = pendingTasks.optJSONObject(j);
            if (task == null) {
                continue;
            }
            if (downloadService.startDownloadTaskByGameId(task.optInt("gameId"),
                    task.optBoolean("is9pk")) != null) {
                added = true;
            } else {
                leftTasks.put(task);
            }
        }
        Prefs.putObj(PREF_KEY_PENDING_DOWNLOAD_TASKS, leftTasks.toString());

        if (added) {
            TaskExecutor.runTaskOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (AddWebTaskCallback callback : new ArrayList<AddWebTaskCallback>(mCallbackList)) {
                        callback.onAddWebTask();
                    }
                }
            });
        }
    }

    private JSONArray loadPendingTasks() {
        try {
            return new JSONArray(Prefs.getSharedPreferences().getString(PREF_KEY_PENDING_DOWNLOAD_TASKS, "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * A game id that is not a positive number can never start, so it is dropped. A game already
     * pending is not added twice.
     */
    private void addPendingTask(JSONArray pendingTasks, String gameId, boolean is9pk) {
        int id;
        try {
            id = Integer.parseInt(gameId.trim());
        } catch (NumberFormatException e) {
            id = 0;
        }
        if (id <= 0) {
            LogUtils.d("invalid game id: " + gameId);
            return;
        }
        for (int i = 0; i < pendingTasks.length(); i++) {
            JSONObject task = pendingTasks.optJSONObject(i);
            if (task != null && task.optInt("gameId") == id) {
                return;
            }
        }
        try {
            pendingTasks.put(new JSONObject().put("gameId", id).put("is9pk", is9pk));
            Prefs.putObj(PREF_KEY_PENDING_DOWNLOAD_TASKS, pendingTasks.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
