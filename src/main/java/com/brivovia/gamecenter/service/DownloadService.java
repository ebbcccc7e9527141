/*
 * Runs Android's bound, sticky download service for app packages and their data files, keying each
 * download by package name plus version code. Callers bind, then start, pause, resume or cancel
 * downloads; each call saves state through the DAO, hands work to the download manager and updates
 * two in-memory maps, one of records and one of live tasks. Each task reports back through an
 * inner notifier. The notifier writes progress to the database, updates a status-bar notification,
 * sends local broadcasts and passes events to statically registered callbacks on the UI thread.
 * Connectivity broadcasts drive automatic pausing and resuming according to network type and a
 * Wi-Fi-only preference.
 */
package com.brivovia.gamecenter.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brivovia.gamecenter.AppManagerActivity;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.db.DBRecordFetcher;
import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.download.DownloadManager;
import com.brivovia.gamecenter.download.DownloadStateChangeNotifier;
import com.brivovia.gamecenter.download.DownloadTask;
import com.brivovia.gamecenter.model.NPK;
import com.brivovia.gamecenter.model.ObbRecord;
import com.brivovia.gamecenter.network.NetService;
import com.brivovia.gamecenter.network.NetworkState;
import com.brivovia.gamecenter.network.NetworkUtil;
import com.brivovia.gamecenter.pojo.DownloadRecord;
import com.brivovia.gamecenter.util.TaskExecutor;
import com.brivovia.gamecenter.util.Util;
import com.brivovia.gpndbooster.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To download apps or data.
 */
public class DownloadService extends Service {
	/**
	 * Listeners shared across the process, held through soft references so a listener the app no
	 * longer holds can be reclaimed. Entries whose referent was cleared stay in the list and are
	 * skipped when events are dispatched.
	 */
	private static List<SoftReference<DownloadStateChangeCallback>> mCallbackList = new ArrayList<SoftReference<DownloadStateChangeCallback>>();
	
	/**
	 * Action of the local broadcast Intents this service sends; the three keys below name their
	 * extras: event type, package name and version code.
	 */
	public static final String EVENT_BUS_ACTION_NAME = "com.brivovia.gamecenter.download.DownloadService.EventBus";
	public static final String EVENT_BUS_TYPE = "EVENT_BUS_TYPE";
	public static final String EVENT_BUS_PACKAGE_NAME = "EVENT_BUS_PACKAGE_NAME";
	public static final String EVENT_BUS_VERSION_CODE = "EVENT_BUS_VERSION_CODE";
	
	/**
	 * Values carried under EVENT_BUS_TYPE, one per download event; receivers tell events apart by
	 * comparing against these strings.
	 */
	public static final String EVENT_NAME_ON_PROGRESS_UPDATE = "ON_PROGRESS_UPDATE";	
	public static final String EVENT_NAME_ON_COMPLETE = "ON_COMPLETE";
	public static final String EVENT_NAME_ON_CANCEL = "ON_CANCEL";
	public static final String EVENT_NAME_ON_RESUME = "ON_RESUME";
	public static final String EVENT_NAME_ON_PAUSE = "ON_PAUSE";	
	public static final String EVENT_NAME_ON_ERROR = "ON_ERROR";
	public static final String EVENT_NAME_ON_PREPARE = "ON_PREPARE";
	public static final String EVENT_NAME_ON_RECV_LENGTH = "ON_RECV_LENGTH";

	/**The interface which provided to communicate with download service.
	 */
	public static interface DownloadStateChangeCallback {		
		/**
		 * Calls arrive through TaskExecutor.runTaskOnUiThread, and the counters passed are the
		 * task's totals as the notifier receives them, not the counters of the file currently
		 * transferring.
		 */
		public void onProgressUpdate(String pkgName, int versionCode, long totalDownloadedBytes, long totalFileLength);
		public void onComplete(String pkgName, int versionCode);
		public void onCancel(String pkgName, int versionCode);
		public void onPause(String pkgName, int versionCode);
		public void onResume(String pkgName, int versionCode);		
		public void onError(String pkgName, int versionCode);
		/**
		 * onPrepareUI fills the last two arguments with the total downloaded bytes and then the
		 * total expected length, whatever the parameter names say.
		 */
		public void onPrepare(String pkgName, int versionCode,  long downloadedBytes, long totalDownloadedBytes);
		public void onReceiveFileLength(String pkgName, int versionCode, long fileLength);
	}
	
	public final static int CONNECTION_LIMIT_MOBILE = 1;
	public final static int CONNECTION_LIMIT_WIFI = 5;
	
	/**
	 * Persists download records, data-file records and their state values; the notifier writes to
	 * it on every event.
	 */
	private BrivoViaDAO mDao;
	private BrivoViaDBHelper mDbHelper;
	
	/**
	 * Set in onCreate; notifyNotification fetches it again if it is still null.
	 */
	private NotificationManager mNM;
	private DownloadManager mDownloadManager;	
	/**
	 * Live tasks keyed by formatPkgName. An entry means a task exists, running or stopped; only
	 * cancel and apk completion remove it.
	 */
	private Map<String, DownloadTask> mDownloadTaskMap;	
	/**
	 * Records keyed the same way, filled at startup from the database and on start or resume;
	 * cancel removes them, completion does not.
	 */
	private Map<String, DownloadRecord> mDownloadRecordMap;
	private BroadcastReceiver mNetworkStateBroadcastReceiver;

	/**
	 * Creates both maps before anything that can throw, then opens the database and builds the
	 * download manager with the application's user agent followed by "; " and Util's extra fields.
	 * updateNetworkState runs once before the receiver is registered, and it needs mDao and
	 * mDownloadManager set above it. Any exception is printed, and the service keeps running with
	 * whichever fields were set before the failure.
	 */
	@Override
	public void onCreate() {
		mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
		mDownloadTaskMap = new ConcurrentHashMap<String, DownloadTask>();
		mDownloadRecordMap = new ConcurrentHashMap<String, DownloadRecord>();
		try {
			mDbHelper = BrivoViaDBHelper.getInstance(getApplicationContext());
			mDao = new BrivoViaDAO(mDbHelper);
			StringBuilder sb = new StringBuilder(BrivoViaApplication.getInstance().getUserAgent()).append("; ");
			Util.getUserAgentExtra(this, sb);
			mDownloadManager = new DownloadManager(this, sb.toString(), 15);
			
			updateNetworkState();
			registerReceiver(mNetworkStateBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			// Saved records load on a background task. mDownloadRecordMap can therefore be empty
			// for a short time after onCreate returns, and lookups made then miss.
			TaskExecutor.executeTask(new Runnable() {
				
				@Override
				public void run() {
					//load previous download records from SQLite database.
					mDao.loadDownloadRecordList(new DBRecordFetcher() {
						@Override
						public void fetch(Cursor cursor) {
							// Column indexes 0 to 15 must follow the column order of the DAO's
							// query; a changed order puts values into the wrong fields.
							String pkgName = cursor.getString(0);
							String appName = cursor.getString(1);
							String versionName = cursor.getString(2);
							int versionCode = cursor.getInt(3);
							String appUrl = cursor.getString(4);
							String appDestPath = cursor.getString(5);
							String appIconUrl = cursor.getString(6);
							String appIconDestPath = cursor.getString(7);
							String signature = cursor.getString(8);
							long downloadedBytes = cursor.getLong(9);
							long totalDownloadedBytes = cursor.getLong(10);
							long fileLength = cursor.getLong(11);
							long totalFileLength = cursor.getLong(12);
							int state = cursor.getInt(13);
							int gameId = cursor.getInt(14);
							int downloadObbOnly = cursor.getInt(15);
							// The constructor takes its arguments in a different order than the
							// cursor columns (gameId comes before the total counters). The stored
							// int becomes the data-only flag only when it equals 1.
							DownloadRecord drord = new DownloadRecord(pkgName, appName, versionName, versionCode, 
																	  appUrl, appDestPath, appIconUrl,  appIconDestPath,signature,
																	  downloadedBytes, fileLength, state, gameId,totalDownloadedBytes,totalFileLength,(downloadObbOnly==1));
							// Data-file records are looked up by package name alone and are
							// attached only when the list is non-empty.
							List<ObbRecord> obblist = mDao.loadObbListByPkgname(pkgName);
							if (obblist!= null && obblist.size()>0 )
							     drord.setObbRecordlist(obblist);
							// Same key form that every later lookup in this class uses.
							mDownloadRecordMap.put(formatPkgName(pkgName, versionCode), drord);
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the tap action that opens AppManagerActivity on tab 0 and passes visibleposition as
	 * the expand extra: the notifier passes 0 while downloading and 1 after completion or error.
	 * The request code is SystemClock.uptimeMillis cast to int, so calls at different times get
	 * distinct PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when codes match. The
	 * flags start a new task and clear the existing one.
	 */
	private PendingIntent getPendingIntent(int visibleposition) {
		// When the user clicks the notification, we want to bring up the UI
		// program.
		PendingIntent contentIntent;
		Intent appIntent = new Intent(this, AppManagerActivity.class);
		appIntent.putExtra("tabx", 0);
		appIntent.putExtra("expand", visibleposition);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		contentIntent = PendingIntent.getActivity(DownloadService.this,
				(int) SystemClock.uptimeMillis(), 
				appIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}


	/**
	 * The connectivity receiver is unregistered first, so a network change cannot start downloads
	 * while shutdown runs.
	 */
	@Override
	public void onDestroy() {		
		unregisterReceiver(mNetworkStateBroadcastReceiver);
		// Running tasks end here, so none of them uses the pool or database that quit closes.
		for (DownloadTask task : mDownloadTaskMap.values()) {
			task.stop();
		}
		mDownloadManager.quit();
		mDbHelper.close();
	}

	/**
	 * Each bind returns a new Binder that hands out this same service instance; a client casts it
	 * and calls getDownloadService, which works for clients in the same process.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new Binder();
	}
	
	public class Binder extends android.os.Binder {
		public DownloadService getDownloadService() {
			return DownloadService.this;
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the start intent
	 * itself is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	/**Format the package name to unique a record in the downloading list and
	 * database.
	 * 
	 * @param pkgName
	 * @param versionCode
	 * @return
	 */
	private String formatPkgName(String pkgName, int versionCode) {
		// For example, com.x.y with version 12 gives com.x.y_12, so two versions of one package
		// are tracked separately.
		return String.format("%s_%d", pkgName, versionCode);
	}
	
	/**Get the download record according the package name and version code.
	 * 
	 * @param pkgName
	 * @param versionCode
	 * @return
	 */
	public DownloadRecord getDownloadRecord(String pkgName, int versionCode) {
		// Reads only the in-memory map. It returns null for records that onCreate's background
		// load has not yet added and for records already cancelled.
		return mDownloadRecordMap.get(formatPkgName(pkgName, versionCode));
	}
	
	/**Get a download task's state, it could be 1 (downloading) or
	 * 2 (stopped). If the task is finished or not created, it will 
	 * return 0.
	 * 
	 * @param pkgName
	 * @param versionCode
	 * @return the state
	 */
	public int getDownloadTaskState(String pkgName, int versionCode) {
		// Reflects only mDownloadTaskMap. A task stays there after pause or error, so those report
		// 2 or 1; only cancel or apk completion removes it, which gives 0.
		DownloadTask task = mDownloadTaskMap.get(formatPkgName(pkgName, versionCode));
		if (task != null) {
			return task.isStopped()?2:1;
		}
		return 0;
	}
	
	/**
	 * Builds one entry per live task keyed as in formatPkgName, e.g.
	 * {"com.x.y_12":{"progress":..,"fileLength":..}}. progress holds the task's total downloaded
	 * bytes, while fileLength is the length of the current file. A JSONException ends the loop,
	 * and the partial object is returned.
	 */
	public JSONObject getCurrentDownloadingTasksAsJSONObject() {
		JSONObject result = new JSONObject();		
		try {
			for (Map.Entry<String, DownloadTask> entry : mDownloadTaskMap.entrySet()) {
				JSONObject object = new JSONObject();
				DownloadTask dt = entry.getValue();				
				object.put("progress", dt.getTotalDownloadedBytes());
				object.put("fileLength", dt.getFileLength());
				result.put(entry.getKey(), object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**Using given information to start downloading.
	 * 
	 * @param appName
	 * @param pkgName
	 * @param versionCode
	 * @param appUrl
	 * @param signature
	 * @param obblist
	 * @return download record for current information.
	 */
	public DownloadRecord startDownloadTask(String appName, String pkgName, String versionName, int versionCode, String appUrl, String iconUrl, String signature,
			int gameid,long fileLength,long totalFileLength, List<ObbRecord> obblist,boolean downloadObbOnly) {
		DownloadRecord dRecord;
		// An existing task, running or stopped, is reused, and no new record is written; the map's
		// record for that key is returned.
		if (resumeDownloadTaskIfExist(pkgName, versionCode)) {
			dRecord = mDownloadRecordMap.get(formatPkgName(pkgName, versionCode));
		} else {
			// On a fresh start the record is stored before the data files are added and before the
			// task starts, so the database already holds it when the notifier's first update
			// arrives.
			String appDestPath = getFileForApp(pkgName, versionCode);			 
			dRecord = new DownloadRecord(pkgName, appName, versionName, versionCode, 
										appUrl, appDestPath, iconUrl, "",signature, gameid,fileLength,
										0,totalFileLength,downloadObbOnly);
			mDao.addDownloadRecord(dRecord);
			// When a data list is given and the download is not data-only, the flag is set to 1
			// both through the DAO and through setDownloadNpk. updateNetworkState later selects
			// records by this value.
			if(obblist != null){
				dRecord.setObbRecordlist(obblist);
				for(ObbRecord obbrord: obblist){
					mDao.addObbRecord(obbrord);
				}
				if(!downloadObbOnly){
					mDao.updateDownloadRecord(pkgName, versionCode, 1);
					dRecord.setDownloadNpk(1);
				}
			}
			
			// The record enters the map before downloadApp, so lookups find it once the task
			// starts reporting events.
			mDownloadRecordMap.put(formatPkgName(pkgName, versionCode), dRecord);
			downloadApp(dRecord);
		}
		
		return dRecord;
	}
	
	/**Resolves a game's download information on the server, through the 9pk info when
	 * downloadNpk is set, and starts its download. It blocks on the network, so call it off the
	 * main thread.
	 * 
	 * @param gameid
	 * @param downloadNpk
	 * @return the started record, or null when the server gave no usable information.
	 */
	public DownloadRecord startDownloadTaskByGameId(int gameid, boolean downloadNpk) {
		/**
		 * if down npk
		 */
		if(downloadNpk){
			NPK npk = NetService.getNPKGameInfo(getApplicationContext(), gameid);
			// Only a non-null reply with status 200 is used; any other reply falls through to
			// return null.
			if(npk != null && npk.getStatus() == 200){
				// With a valid data package, the data-file list and the apk and total sizes come
				// from the reply; otherwise the apk is downloaded alone with both sizes set to 0.
				if(npk.isDpkValid()){
					List<ObbRecord> obblist = Util.getObbListByNPK(npk);
					return startDownloadTask(npk.getName(),npk.getPackageName(),npk.getVersionName(),npk.getVersionCode(),npk.getApkDownloadUrl(), npk.getIconUrl(),npk.getSignature(),gameid,npk.getApkFileSize(),npk.getTotalFileSize(),obblist,false);
				}else{
					return startDownloadTask(npk.getName(),npk.getPackageName(),npk.getVersionName(),npk.getVersionCode(),npk.getApkDownloadUrl(), npk.getIconUrl(),npk.getSignature(),gameid,0,0,null,false);
				}	
			}
		}else{/**
			* get gameinfo
			*/
			JSONObject json = NetService.getDownloadInfo(String.valueOf(gameid));
			if(json != null){
				// optString and optInt return an empty string and 0 for missing keys, so a reply
				// that lacks fields still starts a download with those defaults.
				String appName = json.optString("appName");
				String pkgName = json.optString("pkgName");
				String versionName = json.optString("versionName");
				int versionCode = json.optInt("versionCode");
				String appUrl = json.optString("appUrl");
				String iconUrl = json.optString("appIconUrl");
				String signature = json.optString("sig");
				
				return startDownloadTask(appName, pkgName, versionName,versionCode, appUrl, iconUrl, signature,gameid,0,0,null,false);
			}
		}
		return null;
	}
	
	/**
	 * The task is registered under its key only after startDownload returns. If anything throws,
	 * the failure goes to the notifier's onError with type 0, zero counters and an empty
	 * signature, so database state, stats, callbacks and the notification go through the
	 * notifier's error handling.
	 */
	private void downloadApp(DownloadRecord dRecord) {
		ApkDownloadStateChangeNotifier dStateChgNotifier = null;
		try {			
			DownloadTask task;
			dStateChgNotifier = new ApkDownloadStateChangeNotifier(dRecord.pkgName, dRecord.versionCode, dRecord.appName);
			task = mDownloadManager.startDownload(dRecord, dStateChgNotifier);
			mDownloadTaskMap.put(formatPkgName(dRecord.pkgName, dRecord.versionCode), task);
		} catch (Exception e) {
			e.printStackTrace();
			if (dStateChgNotifier != null) {
				dStateChgNotifier.onError(0, 0,0,0,0, e, "");
			}
		}
	}
	
	/**
	 * Stops only a running task, then saves its counters with state 2. A count of 0 is written as
	 * -1, the value other calls here pass for fields they do not set; a task paused before any
	 * byte arrives therefore saves -1 for both counts. Without a task only the state changes.
	 * Listeners hear onPause in every case.
	 */
	public void pauseDownloadTask(String pkgName, int versionCode) {
		DownloadTask task = mDownloadTaskMap.get(formatPkgName(pkgName, versionCode));
		if (task != null) {			
			if (!task.isStopped()) {
				task.stop();			
				long downloadedBytes =  task.getFileDownloadedBytes();
				if(downloadedBytes == 0)
					downloadedBytes =-1;
				long totalDownloadedBytes = task.getTotalDownloadedBytes();
				if(totalDownloadedBytes == 0)
					totalDownloadedBytes = -1;
				
				mDao.updateDownloadRecord(pkgName, versionCode, 
						downloadedBytes, 
						totalDownloadedBytes,
						task.getFileLength(), task.getTotalFileLength(), 2);						
			}
			
			// The cast holds because tasks enter mDownloadTaskMap only in downloadApp, each with
			// an ApkDownloadStateChangeNotifier. The notification is hidden whether or not the
			// task was running.
			mNM.cancel(((ApkDownloadStateChangeNotifier)task.getNotifier()).notificationId);
		} else {
			mDao.updateDownloadRecord(pkgName, versionCode, -1, -1, -1, -1, 2);
		}
		
		onPauseUI(pkgName, versionCode);		
	}
	
	/**
	 * A live task resumes in place. Otherwise the record comes from the map, or failing that from
	 * the database together with its data-file list. startDownloadTask then builds a new record
	 * from its fields and starts a new task; an unknown key does nothing.
	 */
	public void resumeDownloadTask(String pkgName, int versionCode) {
		if (!resumeDownloadTaskIfExist(pkgName, versionCode)) {
			DownloadRecord record = mDownloadRecordMap.get(formatPkgName(pkgName, versionCode));
			if (record == null) {
				record = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
				if (record == null) {
					return;
				}
				List<ObbRecord> obblist = mDao.loadObbListByPkgname(pkgName);				
				record.setObbRecordlist(obblist);
				mDownloadRecordMap.put(formatPkgName(pkgName, versionCode), record);
			}
			startDownloadTask(record.appName, record.pkgName, record.versionName, record.versionCode, 
					record.appUrl, record.appIconUrl, record.signature,record.gameId,record.getFileLength(),
					record.getTotalFileLength(),record.getObbRecordlist(),record.isObbOnly());
		}
	}
	
	/**
	 * Cancels the task and hides its notification if a task exists, deletes the apk and its .cfg
	 * file, removes each data-file record and its files, then deletes the database record. The map
	 * entries are removed later on the UI thread inside onCancelUI, so the key can still be seen
	 * for a moment after this method returns.
	 */
	public void cancelDownloadTask(String pkgName, int versionCode) {
		DownloadTask task = mDownloadTaskMap.get(formatPkgName(pkgName, versionCode));
		if (task != null) {
			task.cancel();
			mNM.cancel(((ApkDownloadStateChangeNotifier)task.getNotifier()).notificationId); 
		} 
		
		DownloadRecord record =  mDownloadRecordMap.get(formatPkgName(pkgName, versionCode));
		if(record != null){
			deleteCachedFiles(record.appDestPath);
		    List<ObbRecord> obbrecords = record.getObbRecordlist();
		    if(obbrecords != null && obbrecords.size()> 0){
			    for(ObbRecord o : obbrecords) {
				    mDao.removeObbRecord(o);
				    deleteDataCachedFiles(o.getObbDestPath());
			     }					
		    }
		}
		mDao.removeDownloadRecord(pkgName, versionCode);
		onCancelUI(pkgName, versionCode);
	}	
	
	/**Check out if the given task exists, resume it.
	 * 
	 * @param pkgName
	 * @param versionCode
	 * @return True, if the task exists.Or else, false.
	 */
	private boolean resumeDownloadTaskIfExist(String pkgName, int versionCode) {
		DownloadTask task = mDownloadTaskMap.get(formatPkgName(pkgName, versionCode));
		if (task != null) {
			// A running task is left alone but still counts as existing. A stopped one gets state
			// 0 in the database, then UI callbacks, then its notifier's onResume for the
			// notification and broadcast, and finally resume(true).
			if(task.isStopped()){
			   this.mDao.updateDownloadRecord(pkgName, versionCode, -1,-1,-1,-1, 0);
			   onResumeUI(pkgName, versionCode);
			   task.getNotifier().onResume(task.getDownloadType(), task.getFileDownloadedBytes(), 
					                       task.getTotalDownloadedBytes(),task.getFileLength(),task.getTotalFileLength());
			   task.resume(true);
			}
			return true;		
		}
		return false;
	}
	
	/**
	 * For example, com.x.y at version 12 gives <apk cache dir>/com.x.y.12.apk; cancel deletes this
	 * path and the same path with .cfg appended.
	 */
	private String getFileForApp(String pkgName, int versionCode) {		
		String appDestDir = Util.getApksCacheDir(this).toString();		
		return Util.getThreadSafeStringBuilder()
						.append(appDestDir)
						.append('/')
						.append(pkgName)
						.append('.')
						.append(versionCode)
						.append(".apk")
						.toString();
	}
	
	/**
	 * Adds a callback only if the same instance is not already registered, so a repeated register
	 * call has no effect.
	 */
	public static void registerDownloadStateChangeCallback(DownloadStateChangeCallback callback) {
		if (findDownloadStateChangeCallback(callback) == -1)
			mCallbackList.add(new SoftReference<DownloadStateChangeCallback>(callback));
	}	
	
	/**
	 * Removes the first entry that holds this exact instance; nothing happens if it is absent.
	 */
	public static void unregisterDownloadStateChangeCallback(DownloadStateChangeCallback callback) {
		int index = findDownloadStateChangeCallback(callback);
		if (index != -1) { 
			mCallbackList.remove(index);
		}
	}
	
	/**
	 * Compares by identity and returns the list position, or -1 when no entry holds the callback.
	 */
	private static int findDownloadStateChangeCallback(DownloadStateChangeCallback callback) {
		int index = 0;
		for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
			if (sr.get() == callback) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Every on...UI method posts its work through TaskExecutor.runTaskOnUiThread and walks the
	 * callback list there, skipping entries whose referent has been cleared.
	 */
	private void onReceiveFileLengthUI(final String pkgName,
			final int versionCode, final long fileLength) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null) {
						c.onReceiveFileLength(pkgName, versionCode, fileLength);
					}
				}
			}
		});
	}
	
	private void onProgressUpdateUI(final String pkgName, final int versionCode, final long downloadedBytes, final long fileLength) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null) {
						c.onProgressUpdate(pkgName, versionCode, downloadedBytes, fileLength);
					}
				}
			}
		});
	}
	
	/**
	 * The local broadcast is sent inside the callback loop, so one Intent goes out for each live
	 * callback and none when no callback is registered.
	 */
	private void onPauseUI(final String pkgName, final int versionCode) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {				
			@Override
			public void run() {
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null) {
						Intent intent = new Intent(EVENT_BUS_ACTION_NAME);
						intent.putExtra(EVENT_BUS_TYPE, EVENT_NAME_ON_PAUSE);
						intent.putExtra(EVENT_BUS_PACKAGE_NAME, pkgName);
						intent.putExtra(EVENT_BUS_VERSION_CODE, versionCode);					
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);		
						c.onPause(pkgName, versionCode);
					}
				}
			}
		});
	}
	
	private void onResumeUI(final String pkgName, final int versionCode) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {				
			@Override
			public void run() {
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null)
						c.onResume(pkgName, versionCode);
				}
			}
		});
	}
	
	private void onCancelUI(final String pkgName, final int versionCode) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {				
			@Override
			public void run() {
				// Both map entries are dropped here on the UI thread, after cancelDownloadTask has
				// already removed the database record.
				mDownloadTaskMap.remove(formatPkgName(pkgName, versionCode));				
				mDownloadRecordMap.remove(formatPkgName(pkgName, versionCode));
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null) {
						Intent intent = new Intent(EVENT_BUS_ACTION_NAME);
						intent.putExtra(EVENT_BUS_TYPE, EVENT_NAME_ON_CANCEL);
						intent.putExtra(EVENT_BUS_PACKAGE_NAME, pkgName);
						intent.putExtra(EVENT_BUS_VERSION_CODE, versionCode);					
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						
						c.onCancel(pkgName, versionCode);
					}
					
				}
			}
		});
	}
	
	private void onCompleteUI(final String pkgName, final int versionCode) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {				
			@Override
			public void run() {
				// Only the task entry is removed; the record stays in mDownloadRecordMap, so
				// getDownloadRecord still finds a completed download.
				mDownloadTaskMap.remove(formatPkgName(pkgName, versionCode));
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null) {					
						c.onComplete(pkgName, versionCode);
					}
				}
			}
		});
	}
	
	private void onErrorUI(final String pkgName, final int versionCode) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {				
			@Override
			public void run() {
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null) {
						c.onError(pkgName, versionCode);
					}
				}
			}
		});
	}
	
	private void onPrepareUI(final String pkgName, final int versionCode, final long downloadedBytes, final long totalDownloadedBytes) {
		TaskExecutor.runTaskOnUiThread(new Runnable() {				
			@Override
			public void run() {
				for (SoftReference<DownloadStateChangeCallback> sr : mCallbackList) {
					DownloadStateChangeCallback c = sr.get();
					if (c != null) {
						c.onPrepare(pkgName, versionCode, downloadedBytes, totalDownloadedBytes);
					}
				}
			}
		});
	}
	
	/**
	 * Each connectivity broadcast reruns updateNetworkState on the main thread.
	 */
	private class NetworkStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
			updateNetworkState();
		}
	}
	
	/**
	 * Applies the current network type through several independent checks that run in order, so
	 * more than one of them can act on a single change.
	 */
	private void updateNetworkState() {
		NetworkState ns = NetworkUtil.getNetworkState(DownloadService.this);
		//update download manager's network type		
		mDownloadManager.setUseProxy(ns == NetworkState.NET_2G_WAP);
		
		
		// With no network, records selected by loadNPKDownloadRecordList(1, 1) get flag 2 and are
		// paused. This makes them the set that the Wi-Fi and mobile branches below pick up with
		// (2, 2).
		if (ns == NetworkState.UNAVAILABLE) {
			//pause the NPK downloads that are running and mark them as waiting
			List<DownloadRecord> downloadRecords =  mDao.loadNPKDownloadRecordList(1, 1);
			if(downloadRecords != null && downloadRecords.size() > 0){
				for(DownloadRecord d:downloadRecords){
					mDao.updateDownloadRecord(d.pkgName,d.versionCode,2);
					d.setDownloadNpk(2);
					pauseDownloadTask(d.pkgName,d.versionCode);
				}
			}
			
		}
		// On Wi-Fi, each record with flag 2 is resumed and its flag set back to 1, with a toast
		// and a stat line that includes the game id. Records selected with 3 are resumed and keep
		// flag 3.
		if (ns == NetworkState.WIFI) {
			//update wifi can download idle task			
			List<DownloadRecord> list = mDao.loadNPKDownloadRecordList(2, 2);
			if(list != null && list.size() > 0){
				for(DownloadRecord d:list){
					//update current data record
					Toast.makeText(DownloadService.this, "Reconnected,go on downloading",Toast.LENGTH_LONG).show();
					resumeDownloadTask(d.pkgName,d.versionCode);
					mDao.updateDownloadRecord(d.pkgName,d.versionCode,1);
					BrivoViaApplication.getInstance().addStat("00_9pk_downloadcontinue`wifi`"+d.gameId+"`");
				}
			}
			/*
			 * resume downloads that were waiting for wifi
			 */
			List<DownloadRecord> directlist = mDao.loadNPKDownloadRecordList(3);
			if(directlist != null && directlist.size() > 0){
				for(DownloadRecord d:directlist){
					resumeDownloadTask(d.pkgName,d.versionCode);
					mDao.updateDownloadRecord(d.pkgName,d.versionCode,3);  
				}
			}          
			
		}
		// On 2G, 2G WAP or 3G, the same resumption runs only when the pref_key_npk_download_wifi
		// preference is false, which is also its value when unset. The stat line names 2g for both
		// 2G kinds and 3g for 3G.
		if ((ns == NetworkState.NET_2G || ns == NetworkState.NET_2G_WAP || ns == NetworkState.NET_3G) 
				&& !Prefs.getSharedPreferences()
						.getBoolean("pref_key_npk_download_wifi", false)) {
			 		List<DownloadRecord> list = mDao.loadNPKDownloadRecordList(2,2);
					if(list != null && list.size() > 0){
						for(DownloadRecord d:list){
							Toast.makeText(DownloadService.this, "Reconnected,go on downloading",Toast.LENGTH_LONG).show();
							resumeDownloadTask(d.pkgName,d.versionCode);
							mDao.updateDownloadRecord(d.pkgName,d.versionCode,1);
							switch(ns){
							 case NET_2G:
							 case NET_2G_WAP:
								 BrivoViaApplication.getInstance().addStat("00_9pk_downloadcontinue`2g`"+d.gameId+"`");
								 break;
							 case NET_3G:
								 BrivoViaApplication.getInstance().addStat("00_9pk_downloadcontinue`3g`"+d.gameId+"`");
							}
						}
					}
		}

		// The condition holds for every network type except WIFI, UNAVAILABLE included. Records in
		// state 1 are stored as state 2 with the counters they hold, and listeners hear onPause,
		// but no task is stopped here.
		if (ns == NetworkState.UNAVAILABLE || ns != NetworkState.WIFI) {
			/** Download stopped save current task to record */
			List<DownloadRecord> list = mDao.loadDownloadRecordListByState(1);
			if(list != null && list.size() > 0){
				for(DownloadRecord d:list){
					mDao.updateDownloadRecord(d.pkgName,d.versionCode, d.getDownloadedBytes(),d.getTotalDownloadedBytes(), d.getFileLength(),d.getTotalFileLength(), 2);
					onPauseUI(d.pkgName, d.versionCode);
				}
			}

		}
		
		// With any network, a background task scans records in state 2. Only those with version
		// code -1 are cancelled and restarted from their game id, through the 9pk path when their
		// flag is 1.
		if(ns != NetworkState.UNAVAILABLE ){
			TaskExecutor.executeTask(new Runnable() {				
				@Override
				public void run() {
					List<DownloadRecord> list = mDao.loadDownloadRecordListByState(2);
					
					if(list != null && list.size() > 0){
						for(DownloadRecord d:list){
							if(d.versionCode == -1){
								// Cancelling first removes the old record and files, so the
								// restart below creates a new record under whatever package and
								// version the server returns.
								cancelDownloadTask(d.pkgName,d.versionCode);
								int gameid = d.gameId;
								// A record without a positive gameId is skipped; the loop goes
								// on with the rest.
								if(gameid <=0)
									continue;

								startDownloadTaskByGameId(gameid, d.getDownloadNpk() == 1);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Deletes the file and its .cfg companion when each exists as a regular file; a null or empty
	 * path does nothing, and delete results are ignored.
	 */
	private void deleteCachedFiles(String appDestFile) {
		if(TextUtils.isEmpty(appDestFile)) 
			return;
		File f = new File(appDestFile);
		if (f.exists() && f.isFile()) {
			f.delete();
		}
		File f1 = new File(appDestFile + ".cfg");
		if (f1.exists() && f1.isFile()) {
			f1.delete();
		}
	}
	
	/**
	 * Same steps as deleteCachedFiles, applied to a data-file path.
	 */
	private void deleteDataCachedFiles(String appDestFile) {
		if(TextUtils.isEmpty(appDestFile)) 
			return;
		File f = new File(appDestFile);
		if (f.exists() && f.isFile()) {
			f.delete();
		}
		File f1 = new File(appDestFile + ".cfg");
		if (f1.exists() && f1.isFile()) {
			f1.delete();
		}
	}
	
	/**
	 * Notifier tied to one package and version. Each event's type is 1 for the apk; any other
	 * value means a data file, which the database matches by package name and signature.
	 */
	private class ApkDownloadStateChangeNotifier implements DownloadStateChangeNotifier {
		private NotificationCompat.Builder mNotificationBuilder;
		private LocalBroadcastManager mEventBus = null;
		private String pkgName;
		private String appName;
		private int notificationId;
		private int versionCode;
		
		public ApkDownloadStateChangeNotifier(String pkgName, int verionCode, String appName) {
			this.pkgName = pkgName;
			this.appName = appName;
			// The notification id is the package name's hash and ignores the version code; pause
			// and cancel hide the notification by this same id.
			this.notificationId = pkgName.hashCode();
			this.versionCode = verionCode;
			this.mEventBus = BrivoViaApplication.getEventBus();
			this.mNotificationBuilder = new NotificationCompat.Builder(
					DownloadService.this);
			this.mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
			this.mNotificationBuilder.setContentTitle(appName);
		}
		
		/**
		 * Each update rebuilds the content intent and reposts under the same id, replacing the
		 * earlier notification.
		 */
		private void notifyNotification(String infoText, String tickerText, boolean autoCancel, boolean ongoing, int visibleposition) {
			mNotificationBuilder.setContentText(infoText);
			mNotificationBuilder.setOngoing(ongoing);
			if (!TextUtils.isEmpty(tickerText)) { 
				mNotificationBuilder.setTicker(tickerText);
			}
			mNotificationBuilder.setAutoCancel(autoCancel);
			mNotificationBuilder.setContentIntent(getPendingIntent(visibleposition));

			if (mNM == null) {
				mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}
			mNM.notify(notificationId, mNotificationBuilder.build());
		}
		
		/**
		 * Does nothing when the application returned no event bus.
		 */
		public void bulidIntentAndSend(String action, String eventBusType, String pkgName) {
			if (mEventBus != null) {
				Intent intent = new Intent(action);							
				intent.putExtra(EVENT_BUS_TYPE, eventBusType);
				intent.putExtra(EVENT_BUS_PACKAGE_NAME, pkgName);
				intent.putExtra(EVENT_BUS_VERSION_CODE, versionCode);					
				mEventBus.sendBroadcast(intent);
			}
		}
		
		/**
		 * Shows 0% in an ongoing notification, with the app name as ticker.
		 */
		@Override
		public void onPrepare(int type, long fileDownloadedBytes,long totalDownloadedBytes,  long fileLength, long totalFileLength) {
			this.notifyNotification("0%", this.appName, false, true, 0);
			bulidIntentAndSend(EVENT_BUS_ACTION_NAME, EVENT_NAME_ON_PREPARE, this.pkgName);
			onPrepareUI(this.pkgName, this.versionCode, totalDownloadedBytes, totalFileLength);
		}
		
		@Override
		public void onResume(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength) {
			// Events for a key no longer in mDownloadTaskMap, such as after a cancel, are ignored.
			// For example, 300 of 1200 bytes shows 25%, and a total of 0 shows 0% rather than
			// dividing by zero.
			if (mDownloadTaskMap.containsKey(formatPkgName(this.pkgName, this.versionCode))) {
				String progressText;
				if (totalFileLength == 0) {
					progressText = "0%";
				} else {
					progressText = ((totalDownloadedBytes * 100) / totalFileLength) + "%";
				}
				bulidIntentAndSend(EVENT_BUS_ACTION_NAME, EVENT_NAME_ON_RESUME, this.pkgName);
				this.notifyNotification(progressText, "", false, true, 0);
				onResumeUI(this.pkgName, this.versionCode);
			}
		}
		
		@Override
		public void onReceiveFileLength(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength,  long totalFileLength, String signature) {
			// For the apk, the total and file lengths are saved. For a data file, the data record
			// gets its length and the main record only state 1. Listeners receive the total
			// length.
			if(type== 1){
				mDao.updateDownloadRecord(pkgName, versionCode, -1, totalDownloadedBytes, fileLength, totalFileLength, 1);
			}else{
				mDao.updateObbRecord(pkgName,signature,-1,fileLength,1);
				mDao.updateDownloadRecord(pkgName, versionCode, -1, -1, -1, -1, 1);
			}
			bulidIntentAndSend(EVENT_BUS_ACTION_NAME, EVENT_NAME_ON_RECV_LENGTH, this.pkgName);
			onReceiveFileLengthUI(this.pkgName, this.versionCode, totalFileLength);
		}

		@Override
		public void onProgressUpdate(int type,long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength, String signature) {
			//update db records
			if(type== 1){
				mDao.updateDownloadRecord(pkgName, versionCode, fileDownloadedBytes, totalDownloadedBytes, fileLength, totalFileLength, 1);
			}else{
				mDao.updateObbRecord(pkgName,signature,fileDownloadedBytes,fileLength,1);
				mDao.updateDownloadRecord(pkgName, versionCode, -1, totalDownloadedBytes, -1, totalFileLength, 1);
			}
			
			// Listeners and the broadcast are told only after the database write above.
			onProgressUpdateUI(this.pkgName, this.versionCode, totalDownloadedBytes, totalFileLength);
			bulidIntentAndSend(EVENT_BUS_ACTION_NAME, EVENT_NAME_ON_PROGRESS_UPDATE, this.pkgName);
			
			String messageText;
			 // For example, 512 of 2048 bytes gives 25%; when the total length is 0 or unknown,
			 // the text is the byte count, such as 3000B.
			 if (totalFileLength > 0) {
				 long progress = totalDownloadedBytes * 100 / totalFileLength;				 
				 messageText = progress + "%";
			 } else { 
				 messageText = totalDownloadedBytes + "B"; 
			 }
			 
			this.notifyNotification(messageText, "", false, true, 0);
		}
		
		@Override
		public void onComplete(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength,String signature) {			
 		   // Apk completion saves state 3, adds a stat line with the game id and byte count, and
 		   // starts the install at once when the package is this app itself. The task then leaves
 		   // the map, and the notification becomes a tap-to-install one that clears on tap and
 		   // opens with expand 1.
 		   if(type== 1){
 			   //stat orginal downloadrecord
 			   mDao.updateDownloadRecord(pkgName, versionCode, fileDownloadedBytes, totalDownloadedBytes, fileLength, totalFileLength, 3);
 			   DownloadRecord record = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
 			   BrivoViaApplication.getInstance().addStat(String.format("downsuccess`%d`%d`", record.gameId, totalDownloadedBytes));
 			   //install right away when the downloaded apk is this app itself
 			   if(this.pkgName.equals(getPackageName())){
 				  DownloadRecord d = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
 				  if(d != null){
 					  Util.startInstall( DownloadService.this, d.appDestPath);
 				  } 	
 			   }
 			 
 			  bulidIntentAndSend(EVENT_BUS_ACTION_NAME, EVENT_NAME_ON_COMPLETE, this.pkgName);
 			  //hide install pkg progress
 			  onCompleteUI(pkgName, versionCode);
 			  
 			  String tickerText = appName + " Download succeed.";
 			  String infoText = "Download succeed, click to install.";
 			  notifyNotification(infoText, tickerText, true, false, 1);
 		   }else{
 			   //obb file download end
 			   mDao.updateObbRecord(pkgName,signature,fileDownloadedBytes,fileLength,3);
 			   mDao.updateDownloadRecord(pkgName, versionCode, -1, totalDownloadedBytes, -1, totalFileLength, 1);
 			   // The record is read before the possible removal below, so the stat can still use
 			   // its game id.
 			   DownloadRecord record = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
 			   // Data completion gives the data record state 3 and keeps the main record at 1.
 			   // Only when the total downloaded equals the total expected, e.g. 5000 of 5000
 			   // bytes, is the main record deleted and a global only_download_obb_success
 			   // broadcast sent. The task stays in the map in both cases.
 			   if (totalDownloadedBytes == totalFileLength) {
				    mDao.removeDownloadRecord(pkgName, versionCode);					
					Intent intent = new Intent();
					intent.putExtra("name",appName+ "'s data ");
					intent.setAction("only_download_obb_success");
					BrivoViaApplication.getInstance().sendBroadcast(intent);
				}
 			   // When no record is found, the stat uses game id 0.
 			   if(record != null) 
 				   BrivoViaApplication.getInstance().addStat(String.format("downsuccess`%d`%d`", record.gameId, totalDownloadedBytes));
 			   else
 				   BrivoViaApplication.getInstance().addStat(String.format("downsuccess`%d`%d`", 0, totalDownloadedBytes));
 			   String tickerText = appName + " Download succeed.";
 			   String infoText = "Download succeed.";
 			   notifyNotification(infoText, tickerText, true, false, 1);
 		   } 
		}
		
		@Override
		public void onError(int type, long fileDownloadedBytes, long totalDownloadedBytes, long fileLength, long totalFileLength, Exception e,  String signature) {
			// State 4 is saved on the apk or data record; the apk branch writes -1 for both
			// lengths. The task stays in mDownloadTaskMap, so a later start or resume of this key
			// reuses it.
			if(type== 1){
				//stat downlaod error
				mDao.updateDownloadRecord(pkgName, versionCode, fileDownloadedBytes, totalDownloadedBytes, -1, -1, 4);
			}else{
				mDao.updateObbRecord(pkgName,signature,fileDownloadedBytes,fileLength,4);
				mDao.updateDownloadRecord(pkgName, versionCode, -1, totalDownloadedBytes, -1, totalFileLength, 4);
			}
 			DownloadRecord record = mDao.getDownloadRecordByPkgNameAndVersionCode(pkgName, versionCode);
 			BrivoViaApplication.getInstance().addStat(String.format("downloadfailed`%d`%d`",record.gameId,totalDownloadedBytes));

			bulidIntentAndSend(EVENT_BUS_ACTION_NAME, EVENT_NAME_ON_ERROR, pkgName);
			//hide install pkg progress
			onErrorUI(pkgName, versionCode);
			
			// The final notification is dismissible rather than ongoing, and opens with expand 1.
			String tickerText = appName + " Download failed.";
			String infoText = "Download failed, make sure you are connected to the internet and retry.";
			notifyNotification(infoText, tickerText, true, false, 1);
		}
	}
}
