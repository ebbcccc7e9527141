package com.brivovia.gamecenter.system;

import android.content.Intent;

import com.brivovia.gamecenter.BrivoViaApplication;
import com.brivovia.gamecenter.service.NotificationsPushService;
import com.brivovia.gamecenter.util.LogUtils;

/**
 * Pulls up the push service once per process. The service counts a start with from=linux_proc as
 * a pull-up and retries push registration then.
 */
public class AutoStart {
    private static boolean sStarted;

    public static synchronized void start() {
        if (sStarted) {
            return;
        }
        sStarted = true;
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        Intent intent = new Intent(app, NotificationsPushService.class);
        intent.setAction(NotificationsPushService.NOTIFICATION_PUSH_START_SERVICE_TYPE);
        intent.putExtra(NotificationsPushService.KEY_FROM, NotificationsPushService.VALUE_PROCESS);
        try {
            app.startService(intent);
        } catch (Exception e) {
            LogUtils.e("", e);
        }
    }
}
