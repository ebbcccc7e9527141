package com.brivovia.gamemanager.appmrg;

import android.content.pm.PackageStats;

/**
 * Gets the result of one PkgSize query, once.
 */
public interface IPkgSizeObserver {
    /**
     * @param stats     the package's sizes, or null when the query failed.
     * @param succeeded whether the query succeeded.
     */
    public void onGetSizeCompleted(PackageStats stats, boolean succeeded);
}
