/*
 * Runs push-messaging registration on a background thread and reports the outcome as a message
 * string to onPostExecute, which sets the application's init and support flags. doInBackground
 * first checks device and manifest support, then skips all work if the saved registration
 * timestamp is less than an hour old. A non-empty first argument forces a new sender id to be
 * fetched from the server while excluding ids already used. Otherwise the saved sender id is
 * reused, and a server-fetched one is taken only when none is saved. When a registration id is
 * found locally, it is saved to preferences and reported to the server as either a new or an
 * updated registration.
 */
package com.brivovia.gamecenter.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;
import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.config.Prefs;
import com.brivovia.gamecenter.network.GCMNetService;
import com.brivovia.gamecenter.util.LogUtils;

public class RegistrationTask extends AsyncTask<String, Void, String> {
	
	/**
	 * Held for the GCMRegistrar calls and the network service calls made during doInBackground.
	 */
	private Context context;
	
	private SharedPreferences mPrefs;
	
	/**
	 * Set only in the branch that reuses a saved sender id; the paths that call register without
	 * waiting leave it null.
	 */
	private String gcmRegId;
	
	private String gcmSendId;
	
	//判断是否该更新注册id的时间
	private final static long oneHour = 60 * 60 * 1000;
	
	/**
	 * Static, so every task instance shares one lock for the timestamp read.
	 */
	private final static Object syncObject = new Object();
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
    }
	
	public RegistrationTask(Context context) {
		this.context = context;
		this.mPrefs = Prefs.getSharedPreferences();
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		// Stays empty when a saved registration id matches the one found now, because neither
		// server call runs in that case.
		String msg = "";
		try {
			String pref_key_gcm_id = null;
			String pref_key_send_id = null;
			String pref_key_invaild_send_id = null;
	        // checkDevice throws UnsupportedOperationException on devices without push support;
	        // the catch below turns that into the message that onPostExecute checks for.
	        GCMRegistrar.checkDevice(context);
	        GCMRegistrar.checkManifest(context);
	        synchronized (syncObject) {
				long pref_gcm_register_timestamp = mPrefs.getLong(
						"pref_last_gcm_register_timestamp", 0);
				// Zero means no registration was ever recorded. Example: last registration at T, a
				// call at T+30min returns early and a call at T+61min goes on. This check also
				// holds back forced calls.
				if (pref_gcm_register_timestamp != 0) {
					if ((pref_gcm_register_timestamp + oneHour) > System
							.currentTimeMillis()) {
						return "No need register";
					}
				}
			}
			
	        // Any non-empty first argument selects the forced path.
	        if (params.length > 0 && !TextUtils.isEmpty(params[0])) { //强制更换
	        	pref_key_send_id = mPrefs.getString("pref_key_gcm_send_id", null);
	        	pref_key_invaild_send_id = mPrefs.getString("pref_key_gcm_invaild_send_id", null);
	        	// Adds the current sender id to the exclusion list, so invalid "a" and current "b"
	        	// are sent as "a,b".
	        	if (!TextUtils.isEmpty(pref_key_send_id)) {
					if (TextUtils.isEmpty(pref_key_invaild_send_id)) {
						pref_key_invaild_send_id = pref_key_send_id;
					} else {
						pref_key_invaild_send_id = pref_key_invaild_send_id + "," + pref_key_send_id;
					}
				}
	        	// The server answers with a comma-separated list of candidate ids; only the first
	        	// is used.
	        	String sendIds = GCMNetService.getGCMSendIds(context, pref_key_invaild_send_id);
	        	if (!TextUtils.isEmpty(sendIds)) {
	        		String[] ids = sendIds.split("\\,");
		        	if (ids != null && ids.length > 0) {
		        		pref_key_send_id = ids[0];
		        		try {
		        			gcmSendId = pref_key_send_id;
		        			// The id and timestamp are saved before register is called, so the
		        			// one-hour throttle counts from this attempt even if register fails.
		        			Prefs.putObj("pref_key_gcm_send_id", gcmSendId);
			    			Prefs.putObj("pref_last_gcm_register_timestamp", Long.valueOf(System.currentTimeMillis()));
			    			GCMRegistrar.register(context, pref_key_send_id);
						} catch (Exception e) {
							e.printStackTrace();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
					}
		        	return "Registering...";
				} else {
					// An empty id makes the next unforced run see no saved sender and ask the
					// server again.
					Prefs.putObj("pref_key_gcm_send_id", "");
					return "Have no GCM send id.";
				}
			} else {
				if (mPrefs != null) {
		        	pref_key_gcm_id = mPrefs.getString("pref_key_gcm_id", null);
		        	pref_key_send_id = mPrefs.getString("pref_key_gcm_send_id", null);
		        }
				gcmSendId = pref_key_send_id;
				
				if (TextUtils.isEmpty(gcmSendId)) {
					// In this branch the exclusion list is still null, so the server gets no ids
					// to skip.
					String sendIds = GCMNetService.getGCMSendIds(context, pref_key_invaild_send_id);
		        	if (!TextUtils.isEmpty(sendIds)) {
		        		String[] ids = sendIds.split("\\,");
		        		if (ids != null && ids.length > 0) {
		        			pref_key_send_id = ids[0];
		        			Prefs.putObj("pref_key_gcm_send_id", pref_key_send_id);
			    			Prefs.putObj("pref_last_gcm_register_timestamp", Long.valueOf(System.currentTimeMillis()));
			    			GCMRegistrar.register(context, pref_key_send_id);
		        		}
		        		return "Registering...";
					} else {
						Prefs.putObj("pref_key_gcm_send_id", "");
						return "Have no GCM send id.";
					}
				} else {
					gcmRegId = GCMRegistrar.getRegistrationId(context);
			        if (TextUtils.isEmpty(gcmRegId)) {
			        	// register is asynchronous, so isRegistered right after it only finds an
			        	// id that is already stored locally; otherwise msg becomes "Unable
			        	// register Gcm.".
			        	GCMRegistrar.register(context, gcmSendId);
			            if (GCMRegistrar.isRegistered(context)) {
			                gcmRegId = GCMRegistrar.getRegistrationId(context);
			                LogUtils.v("new device:" + GCMRegistrar.isRegistered(context) + GCMRegistrar.getRegistrationId(context));
			            }
			        } else {
			        	GCMRegistrar.setRegisteredOnServer(context, true);
			        	LogUtils.v("Already registered");
					}
			        if (TextUtils.isEmpty(gcmRegId)) {
			        	msg = "Unable register Gcm.";
					} else {
						Prefs.putObj("pref_key_gcm_id", gcmRegId);
				    	Prefs.putObj("pref_key_gcm_send_id", gcmSendId);
				    	Prefs.putObj("pref_key_has_gcm", "1");
				    	Prefs.putObj("pref_last_gcm_register_timestamp", Long.valueOf(System.currentTimeMillis()));
				        // A null saved id means a first registration. A different id, compared
				        // case-insensitively, means an update. Here pref_key_send_id and gcmSendId
				        // hold the same value.
				        if (pref_key_gcm_id == null) {
				        	GCMNetService.registerGCM(context, gcmRegId, gcmSendId, "null");
				        	msg = "Successfully Registered for GCM";
				        } else if (!pref_key_gcm_id.equalsIgnoreCase(gcmRegId)){
				        	BrivoViaApplication.getInstance().addStat("00_gcm_update_register```" + gcmRegId);
				        	GCMNetService.updateRegisterGCM(context, gcmRegId, pref_key_gcm_id, pref_key_send_id, gcmSendId);
				        	msg = "Successfully Update Registered for GCM";
						}
				        LogUtils.v("registering device (regId = " + gcmRegId+ ")");
					}
				}
			}
		} catch (UnsupportedOperationException e1) {
			e1.printStackTrace();
			msg = "UnsupportedOperationException";
		} catch (OutOfMemoryError e1) {
			msg = "Error while Out of memory.";
		} catch (Exception e1) {
			msg = "Error while registering for GCM.";
		}
        LogUtils.d(msg);
		return msg;
	}
	
	@Override
	protected void onPostExecute(String err) {
		// Runs on the main thread. Init is marked done for every outcome, and support is cleared
		// only for the exact UnsupportedOperationException message.
		BrivoViaApplication.getInstance().isGCMInited = true;
		
		if (err.equalsIgnoreCase("UnsupportedOperationException")) {
			BrivoViaApplication.getInstance().isGCMSupport = false;
		} else {
			BrivoViaApplication.getInstance().isGCMSupport = true;
		}
		
		if (!TextUtils.isEmpty(gcmRegId)) {
		}
	}

}
