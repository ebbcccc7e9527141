/*
 * Forwards each GCM push to NotificationsPushService. The "message" extra of the received intent
 * becomes the service intent's payload, under the GCM action. Registration, unregistration and
 * errors are only logged.
 */
package com.brivovia.gamecenter.gcm;

import android.content.Context;
import android.content.Intent;

import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.LogUtils;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * The app's push intent service: each push message goes to NotificationsPushService as a GCM
 * notice list or wake-up. Registration itself is RegistrationTask's.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
        Intent push = new Intent(context, NotificationsPushService.class);
        push.setAction(NotificationsPushService.NOTIFICATION_GCM_TYPE);
        // A push without a "message" extra forwards null here.
        push.putExtra("notifictionsData", intent.getStringExtra("message"));
        // Every message starts the service with its own intent.
        context.startService(push);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        LogUtils.v("gcm registered: " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        LogUtils.v("gcm unregistered: " + registrationId);
    }

    @Override
    protected void onError(Context context, String errorId) {
        // The error id goes to the log, and nothing is retried here.
        LogUtils.e("gcm error: " + errorId);
    }
}
