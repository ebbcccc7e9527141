/*
 * Runs app downloads on two worker threads that share one blocking queue. The constructor opens
 * the database helper and DAO, builds the shared HTTP client and starts the TaskQueue workers.
 * startDownload creates a DownloadTask, passes the stored byte counts for the record to the
 * notifier, and queues the task for whichever worker is free. quit releases the database, then the
 * connection pool, then the workers.
 */
package com.brivovia.gamecenter.download;

import android.content.Context;

import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.network.HttpClientWrapper;
import com.brivovia.gamecenter.pojo.DownloadRecord;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.HttpClient;

public class DownloadManager {
    /**
     * Number of worker threads started by the constructor; because they share one queue, at most
     * this many queued tasks run at once.
     */
    private final int MAX_TASK_COUNT = 2;
    private List<TaskQueue> mTaskQueues;
    /**
     * Shared by every worker: Runnables are work, and any other object is a stop marker.
     */
    private BlockingQueue<Object> mBlockingQueue;
    private HttpClient mHttpClient;
    private Context mContext;

    private BrivoViaDAO mDao;
    private BrivoViaDBHelper mDbHelper;

    public BlockingQueue<Object> getBlockingQueue() {
        return mBlockingQueue;
    }

    public Context getContext() {
        return mContext;
    }

    public DownloadManager(Context application,String userAgent,final int maxConn) {
        mDbHelper = BrivoViaDBHelper.getInstance(application);
        mDao = new BrivoViaDAO(mDbHelper);

        mBlockingQueue = new LinkedBlockingQueue<Object>();
        mTaskQueues = new ArrayList<TaskQueue>();

        mContext = application;

        mHttpClient = HttpClientWrapper.createHttpClient(userAgent, maxConn);

        for(int i = 0;i < MAX_TASK_COUNT;i ++){
            TaskQueue taskQueue = new TaskQueue(mBlockingQueue);
            taskQueue.start();
            mTaskQueues.add(taskQueue);
        }
    }

    public DownloadTask startDownload(DownloadRecord appInfo,DownloadStateChangeNotifier notifier) throws FileNotFoundException, URISyntaxException {
        return createDownloadTask(appInfo, notifier, false, true);
    }

    /**
     * When afterCancelingHotPosition is true the task runs on the caller's thread and the method
     * returns only after runTask finishes; otherwise the task is queued and returned at once.
     */
    private DownloadTask createDownloadTask(DownloadRecord record,DownloadStateChangeNotifier notifier,boolean afterCancelingHotPosition,final boolean isCreatingNewFile) throws FileNotFoundException, URISyntaxException {
        final DownloadTask dt = new DownloadTask(this, record,notifier);

        // The byte counts come from the stored record matching pkgName and versionCode, so the
        // notifier has them before the task starts.
        DownloadRecord newRecord = mDao.getDownloadRecordByPkgNameAndVersionCode(record.pkgName, record.versionCode);
        notifier.onPrepare(0,newRecord.getDownloadedBytes(),newRecord.getTotalDownloadedBytes(),newRecord.getFileLength(),newRecord.getTotalFileLength());

        if(afterCancelingHotPosition){
            dt.runTask(isCreatingNewFile);
        }else{
            try {
                // The no-argument LinkedBlockingQueue is unbounded, so put does not wait for
                // space; if the thread is interrupted, the task is not queued but is still
                // returned.
                mBlockingQueue.put(new Runnable() {

                    @Override
                    public void run() {
                        dt.runTask(isCreatingNewFile);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return dt;
    }

    public HttpClient getHttpClient(){
        return mHttpClient;
    }

    /**
     * Order: close the database, then the connection pool, then post one stop marker per worker.
     * DownloadService stops its running tasks before it calls this.
     */
    public void quit(){
        // 关闭数据库
        mDbHelper.close();
        // 关闭连接池（网络）
        mHttpClient.getConnectionManager().shutdown();
        // 结束下载队列（线程池）
        for(TaskQueue taskQueue : mTaskQueues){
            // Each worker exits on the first non-Runnable it takes, so one marker per worker stops
            // both after the Runnables queued ahead of the markers.
            taskQueue.stopTaskQueue();
        }
    }

    public void setUseProxy(boolean proxy){
        HttpClientWrapper.setUseProxy(mHttpClient, proxy);
    }
}
