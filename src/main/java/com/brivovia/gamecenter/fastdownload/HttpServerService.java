/*
 * A started Service that returns no binder and creates and starts a WebSocketService in onCreate,
 * printing any exception. start() is its entry point, and onDestroy calls start() again, so a new
 * start is requested each time the service is destroyed.
 */
package com.brivovia.gamecenter.fastdownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class HttpServerService extends Service {

    public static void start(Context context) {
        Intent intent = new Intent(context, HttpServerService.class);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            WebSocketService webService = new WebSocketService();
            webService.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        start(this);
    }
}
