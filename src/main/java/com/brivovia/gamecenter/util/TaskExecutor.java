package com.brivovia.gamecenter.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务与主线程任务的统一入口
 *      * 后台任务跑在一个不限大小的线程池里：下载、轮询等长时间阻塞的任务不会让后来的任务排队等待。
 *      * 主线程任务 post 到主 Looper 的 Handler 上。
 */
public class TaskExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static void executeTask(Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * Always posted, even when called on the main thread, so the task runs after the caller returns.
     */
    public static void runTaskOnUiThread(Runnable task) {
        getMainHandler().post(task);
    }

    /**
     * The delay is counted on the main looper; the task itself then runs on the thread pool.
     */
    public static void scheduleTask(long delayMillis, final Runnable task) {
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                executeTask(task);
            }
        }, delayMillis);
    }

    public static void scheduleTaskOnUiThread(long delayMillis, Runnable task) {
        getMainHandler().postDelayed(task, delayMillis);
    }
}
