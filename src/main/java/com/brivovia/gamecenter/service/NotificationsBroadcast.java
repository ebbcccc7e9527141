/*
 * Routes broadcasts. The show-screen-lock action opens AlarmHandlerActivity with any
 * NotificationsInfo parcel attached; every other action is forwarded to NotificationsPushService.
 */
package com.brivovia.gamecenter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivovia.gamecenter.AlarmHandlerActivity;
import com.brivovia.gamecenter.pojo.NotificationsInfo;
import com.brivovia.gamecenter.util.LogUtils;

public class NotificationsBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    LogUtils.d(">>>>>>>>>>>>>>>>>>>>>>>>>>"
                    + intent.getAction());
		String actioName = intent.getAction();
		 if ("com.brivovia.gamemanager.notifications.showScreenLock".equals(actioName)) {
	        Intent mIntent = new Intent(context,AlarmHandlerActivity.class);
	        try {
	        	// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
	        	// context; CLEAR_WHEN_TASK_RESET drops the activity when its task is reset.
	        	mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        		NotificationsInfo mNotificationsInfo = intent.getParcelableExtra("data");
        		
        		// Without a "data" parcel the activity still starts, just with no extras.
        		if (mNotificationsInfo != null) {
        			LogUtils.e(">>>>>>>>>>>>>>>>>>>>>>>>>>"
                            + mNotificationsInfo.title);
        			Bundle mBundle = new Bundle();
            		mBundle.putParcelable("data", mNotificationsInfo);
            		mIntent.putExtras(mBundle);
            		}
        		// Errors from startActivity are logged and swallowed, so the receiver returns
        		// normally.
        		context.startActivity(mIntent);
        	} catch (Exception e) {
        		LogUtils.e(e.getMessage());
        	}
	        	
        } else {
        	Intent mIntent = new Intent(context, NotificationsPushService.class);
    		mIntent.setAction(intent.getAction());
			// Data and type are set together because setData alone clears the type and setType
			// alone clears the data.
			mIntent.setDataAndType(intent.getData(), intent.getType());
    		Bundle bundle = intent.getExtras();
            if (bundle != null) {
            	mIntent.putExtras(bundle);
            }
			try {
        		context.startService(mIntent);
        	} catch (Exception e) {
        		LogUtils.e(e.getMessage());
        	}
        }
	}

}
