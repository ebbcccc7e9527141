/*
 * Caches the last loaded list in mRecords so that a restart delivers it at once without a new
 * query. onStartLoading hands out the cache and forces a load when content has changed or nothing
 * is cached yet. onStopLoading cancels a running load, and onReset also drops the cache.
 */
package com.brivovia.gamecenter;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.brivovia.gamecenter.pojo.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every download record, in any state, off the main thread. onContentChanged() reloads.
 */
public class DownloadAppLoader extends AsyncTaskLoader<List<DownloadRecord>> {
    /**
     * Null before the first result and again after reset; null makes onStartLoading force a load.
     */
    private List<DownloadRecord> mRecords;

    public DownloadAppLoader(Context context) {
        super(context);
    }

    /**
     * Never returns null: no records, or a failed query, give an empty list.
     */
    @Override
    public List<DownloadRecord> loadInBackground() {
        List<DownloadRecord> records = BrivoViaApplication.getInstance().getBrivoViaDAO()
                .loadDownloadRecordListByState(-1);
        if (records == null) {
            records = new ArrayList<DownloadRecord>();
        }
        return records;
    }

    @Override
    public void deliverResult(List<DownloadRecord> records) {
        // A result that finishes after reset is dropped, so a reset loader never caches or
        // delivers stale data.
        if (isReset()) {
            return;
        }
        // Stored even while stopped, so the next onStartLoading can deliver it without querying
        // again.
        mRecords = records;
        if (isStarted()) {
            super.deliverResult(records);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mRecords != null) {
            deliverResult(mRecords);
        }
        // takeContentChanged also clears the flag, so a change seen while stopped causes one
        // reload on start.
        if (takeContentChanged() || mRecords == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mRecords = null;
    }
}
