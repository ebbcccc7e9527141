/*
 * Installs itself as the process-wide default uncaught-exception handler, saves each crash as a
 * text report with time, app version, device model and SDK level, and then passes the exception
 * on. Both crash reports and instant messages are written by saveReport into the crash directory.
 * postLogFile is the single upload path: it reads a file whole, sends it through NetService and
 * deletes it on success. Uploads block, so they run off the main thread.
 */
package com.brivovia.gamecenter.util;

import android.content.Context;
import android.os.Build;

import com.brivovia.gamecenter.network.NetService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 崩溃日志收集与上报
 *      * 未捕获的异常写成一个文件存到 files/crash，再交给原来的处理器。
 *      * checkAndPostCrashLog 把 files/crash 与 files/jnicrash 下的日志逐个提交到服务器，
 *        服务器回 200 后删除该文件。
 *      * 提交的内容与其他上传一样先 gzip 再 m9 编码。
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    /**
     * Server path passed to NetService for every upload.
     */
    private static final String ERROR_LOG_PATH = "/errorlog.html";

    private final Context mContext;
    /**
     * Null when no default handler was set before; the crash then ends here once the report is
     * saved.
     */
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public ErrorReporter(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A second instance in the same process (a new Application) chains to the handler the
        // first one replaced, not to the first one.
        if (previous instanceof ErrorReporter) {
            previous = ((ErrorReporter) previous).mPreviousHandler;
        }
        mPreviousHandler = previous;
        // Set in the constructor, so creating an instance is all it takes to start catching
        // crashes.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while saving is caught, so a full disk or other error cannot keep the
        // exception from the previous handler.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("thread: " + thread.getName());
            ex.printStackTrace(pw);
            pw.flush();
            saveReport("crash", sw.toString());
        } catch (Throwable e) {
            LogUtils.e("save crash log failed", e);
        }
        // Handing the exception on lets the platform's normal crash handling run after the report
        // is written.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Uploads every stored log; blocks, so call it on a background thread.
     */
    public void checkAndPostCrashLog() {
        // listFiles returns null for a missing directory or one that cannot be read; those are
        // skipped below.
        File[] dirs = {BusinessUtil.getCrashLogDir(mContext), BusinessUtil.getJNICrashLogDir(mContext)};
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.isFile()) {
                    postLogFile(file);
                }
            }
        }
    }

    /**
     * Stores msg as a log and uploads it at once on a background thread. If that upload fails the
     * log stays for the next checkAndPostCrashLog.
     */
    public void postInstantErrorLog(String msg) {
        // saveReport returns null when the write fails, and then nothing is uploaded.
        final File file = saveReport("instant", msg);
        if (file != null) {
            TaskExecutor.executeTask(new Runnable() {
                @Override
                public void run() {
                    postLogFile(file);
                }
            });
        }
    }

    private File saveReport(String kind, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append("type: ").append(kind).append('\n');
        // Locale.US keeps the time line in ASCII digits whatever the device locale.
        sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        sb.append("version: ").append(Util.getVersionName(mContext)).append(" (").append(Util.getVersionCode(mContext)).append(")\n");
        sb.append("model: ").append(Build.MODEL).append('\n');
        sb.append("sdk: ").append(Build.VERSION.SDK_INT).append('\n');
        sb.append(body).append('\n');

        // nanoTime in the name keeps reports saved in one process apart; because instant reports
        // land here as well, checkAndPostCrashLog retries any whose upload failed.
        File file = new File(BusinessUtil.getCrashLogDir(mContext), kind + "_" + System.nanoTime() + ".log");
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(sb.toString().getBytes("utf-8"));
            return file;
        } catch (Exception e) {
            LogUtils.e("save error log failed", e);
            return null;
        } finally {
            Util.closeCloseable(os);
        }
    }

    /**
     * Synchronized so the same file is never sent twice at once; the file is deleted only after an
     * HTTP 200.
     */
    private synchronized void postLogFile(File file) {
        // A file queued by postInstantErrorLog may also be found by checkAndPostCrashLog; the
        // second caller waits on the lock and then finds it already deleted.
        if (!file.exists()) {
            return;
        }
        InputStream is = null;
        HttpResponse response = null;
        try {
            is = new FileInputStream(file);
            // The whole file is buffered in memory before it is sent.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int lenRead;
            while ((lenRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, lenRead);
            }
            response = NetService.createHttpPostAndPostGzippedM9EncodedData(mContext, ERROR_LOG_PATH,
                    baos.toByteArray(), 1);
            // A null response or any status other than 200 keeps the file for a later attempt.
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                file.delete();
            }
        } catch (Exception e) {
            LogUtils.e("post error log failed", e);
        } finally {
            Util.closeCloseable(is);
            // The response entity is released in every case, whether the upload succeeded or not.
            if (response != null) {
                Util.closeHttpEntity(response.getEntity());
            }
        }
    }
}
