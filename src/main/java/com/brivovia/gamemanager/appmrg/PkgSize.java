package com.brivovia.gamemanager.appmrg;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageStats;

/**
 * Asks the package manager for the code, data and cache sizes of an installed package.
 */
public class PkgSize {

    /**
     * The observer is called once, on a binder or the calling thread. Where the platform does not
     * offer the query, it gets (null, false) right away.
     */
    public static void createAndQueryPkgSize(Context context, String pkgName, final IPkgSizeObserver observer) {
        try {
            context.getPackageManager().getPackageSizeInfo(pkgName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                    observer.onGetSizeCompleted(pStats, succeeded);
                }
            });
        } catch (Exception | NoSuchMethodError e) {
            observer.onGetSizeCompleted(null, false);
        }
    }
}
