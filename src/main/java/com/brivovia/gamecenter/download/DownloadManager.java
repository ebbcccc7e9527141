package com.brivovia.gamecenter.download;

import android.content.Context;
import android.net.Proxy;

import com.brivovia.gamecenter.db.BrivoViaDAO;
import com.brivovia.gamecenter.db.BrivoViaDBHelper;
import com.brivovia.gamecenter.pojo.DownloadRecord;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadManager {
    /**
     * Number of worker threads. They all take from one queue, so at most two downloads run at once
     * and later ones wait in FIFO order.
     */
    private final int MAX_TASK_COUNT = 2;
    private List<TaskQueue> mTaskQueues;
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

    /**
     * maxConn caps both the whole pool and each route, so a single host may use every pooled
     * connection.
     */
    public DownloadManager(Context application,String userAgent,final int maxConn) {
        mDbHelper = BrivoViaDBHelper.getInstance(application);
        mDao = new BrivoViaDAO(mDbHelper);

        mBlockingQueue = new LinkedBlockingQueue<Object>();
        mTaskQueues = new ArrayList<TaskQueue>();

        mContext = application;

        HttpParams httpParams = new BasicHttpParams();

		/* 连接超时 */
        int ConnectionTimeOut = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParams, ConnectionTimeOut);
		/* 请求超时 */
        int SoTimeOut = 20000;
        HttpConnectionParams.setSoTimeout(httpParams, SoTimeOut);
		/* 设置传输数据缓存区大小为8K */
        int BufferSize = 8192;
        HttpConnectionParams.setSocketBufferSize(httpParams, BufferSize);
		/* 设置tcp_delay属性 */
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
		/* 是否检查旧连接已失效 */
        boolean StaleCheckingEnabled = false;
        // With stale checking off, no extra check runs before a pooled connection is reused. A
        // connection the server has closed only fails when a request is sent on it.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, StaleCheckingEnabled);
		/* 设置使用1.1版本 */
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		/* 设置传输字符编码 */
        HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		/* 设置http的post请求header中expect属性为100-continue */
        HttpProtocolParams.setUseExpectContinue(httpParams, true);
		/* 设置客户端信息 */
        HttpProtocolParams.setUserAgent(httpParams, userAgent);

		/* 设置最大连接数 */
        ConnManagerParams.setMaxTotalConnections(httpParams, maxConn);
        // 设置到某个路由的最大连接数，这里会限制多线程使用相同的路由时的并发数
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRoute() {

            @Override
            public int getMaxForRoute(HttpRoute httpRoute) {
                return maxConn;
            }
        });

		/* 注册 http 和 https 协议 */
        SchemeRegistry schemeregistry = new SchemeRegistry();
        schemeregistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeregistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The pool must be thread-safe because both worker threads share this one client.
        ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeregistry);
        mHttpClient = new DefaultHttpClient(clientConnectionManager, httpParams);

        // Every worker gets the same queue, so whichever worker is idle takes the next task.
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
     * When afterCancelingHotPosition is true, the task runs synchronously on the caller's thread
     * and skips the queue and the two-worker limit.
     */
    private DownloadTask createDownloadTask(DownloadRecord record,DownloadStateChangeNotifier notifier,boolean afterCancelingHotPosition,final boolean isCreatingNewFile) throws FileNotFoundException, URISyntaxException {
        final DownloadTask dt = new DownloadTask(this, record,notifier);

        DownloadRecord newRecord = mDao.getDownloadRecordByPkgNameAndVersionCode(record.pkgName, record.versionCode);
        // onPrepare reports the stored progress from the database before any transfer starts.
        notifier.onPrepare(0,newRecord.getDownloadedBytes(),newRecord.getTotalDownloadedBytes(),newRecord.getFileLength(),newRecord.getTotalFileLength());

        if(afterCancelingHotPosition){
            dt.runTask(isCreatingNewFile);
        }else{
            try {
                // The queue is unbounded, so put does not block. If the thread is interrupted,
                // this is only logged: the task is not queued but is still returned.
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
     * Order: close the database, then the connection pool, then post one stop marker per worker. A
     * worker stops only after it finishes its current task.
     */
    public void quit(){
        // 关闭数据库
        mDbHelper.close();
        // 关闭连接池（网络）
        mHttpClient.getConnectionManager().shutdown();
        // 结束下载队列（线程池）
        for(TaskQueue taskQueue : mTaskQueues){
            taskQueue.stopTaskQueue();
        }
    }

    public void setUseProxy(boolean proxy){
        if(proxy){
            try {
                // Any failure while building the proxy host is logged, and the previous proxy
                // setting stays in place.
                mHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Removing the parameter makes the client connect directly again.
            mHttpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }
}
