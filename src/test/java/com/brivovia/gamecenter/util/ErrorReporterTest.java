/*
 * Lets an exception escape a background thread and checks that one report file is written to the
 * crash log directory, naming the thread and the exception. It then waits for the application's
 * delayed upload to post that report to /errorlog.html and delete the file.
 */
package com.brivovia.gamecenter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivovia.gamecenter.AppTestCase;
import com.brivovia.gamecenter.BrivoViaApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

import stubserver.StubServer;

/** ErrorReporter, set up at start: crash reports saved, then posted by the start's background task. */
public class ErrorReporterTest extends AppTestCase {

    @Test
    public void crashReportIsSavedThenPostedAndRemoved() throws Exception {
        Thread crasher = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom in the background");
            }
        }, "crasher");
        crasher.start();
        // The uncaught-exception handler runs on the dying thread before it ends, so joining
        // guarantees the report is written before the directory is listed.
        crasher.join();

        final File dir = BusinessUtil.getCrashLogDir(BrivoViaApplication.getInstance());
        File[] saved = dir.listFiles();
        // Exactly one file is expected, so the directory has to be empty when the test starts.
        assertEquals(1, saved.length);
        String report = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("thread: crasher"));
        assertTrue(report, report.contains("IllegalStateException: boom in the background"));

        // Two seconds after start the application posts the saved reports.
        waitFor("the report posted and removed", new Callable<Boolean>() {
            public Boolean call() {
                return dir.listFiles().length == 0;
            }
        });
        assertEquals(1, StubServer.received("/errorlog.html").size());
        // The posted body matches the saved file apart from leading and trailing whitespace.
        assertEquals(report.trim(), StubServer.received("/errorlog.html").get(0).trim());
    }
}
