/*
 * Stand-in for the outside push-registration library (com.google.android.gcm.GCMRegistrar).
 * There is no push service here: register() gives the app a registration id generated on the
 * device and keeps it, with the sender id and the "registered on server" flag, in the app's
 * SharedPreferences. Nothing goes over the network. Only the members the app calls are here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_SENDER_IDS = "senderIds";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * @throws UnsupportedOperationException when the device's Android is older than 2.2, the
     *                                       first release with push registration.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * @throws IllegalStateException when the app's own package cannot be read.
     */
    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get package info for " + context.getPackageName(), e);
        }
    }

    /**
     * Registers right away. A new set of sender ids gets a new registration id; the same set keeps
     * the current one.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String senders = TextUtils.join(",", senderIds);
        SharedPreferences prefs = getPrefs(context);
        if (senders.equals(prefs.getString(PROPERTY_SENDER_IDS, null))
                && !TextUtils.isEmpty(prefs.getString(PROPERTY_REG_ID, null))) {
            return;
        }
        String regId = UUID.randomUUID().toString().replace("-", "") + ":" + Integer.toHexString(senders.hashCode());
        prefs.edit()
                .putString(PROPERTY_SENDER_IDS, senders)
                .putString(PROPERTY_REG_ID, regId)
                .putBoolean(PROPERTY_ON_SERVER, false)
                .commit();
    }

    /**
     * @return the registration id, or "" when not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
