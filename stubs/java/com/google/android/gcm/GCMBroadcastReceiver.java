/*
 * Stand-in for the outside push library's broadcast receiver (com.google.android.gcm.GCMBroadcastReceiver).
 * It takes the push host's RECEIVE and REGISTRATION broadcasts and starts the app's push intent
 * service with them: by the library's convention the service named GCMIntentService, looked up
 * among the services of the app's manifest. Only the members the app uses are here.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
    }

    protected String getGCMIntentServiceClassName(Context context) {
        try {
            for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                if (service.name.endsWith(".GCMIntentService")) {
                    return service.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return context.getPackageName() + ".GCMIntentService";
    }
}
