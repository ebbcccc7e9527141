/*
 * Writes Android log lines tagged with the simple class name of the calling code and prefixed with
 * that code's method name and line number. Each public level method checks the DEBUG switch and
 * hands off to one of two private log methods. Those read the caller's stack frame and send the
 * line to the matching android.util.Log call, with or without a throwable.
 */
package com.brivovia.gamecenter.util;

import android.util.Log;

public class LogUtils {
    /**
     * When false, every public method below does nothing, so no line is written at any level.
     */
    public static final boolean DEBUG = true;

    private static void log(int level, String msg) {
        // Index 4 is fixed: on Android the frames before it are the stack-walk calls, this method
        // and the public wrapper, so it lands on the wrapper's caller only when log is reached
        // through exactly one public method.
        StackTraceElement stackTraceElement = Thread.currentThread()
                .getStackTrace()[4];
        String className = stackTraceElement.getClassName();
        // Keeps the text after the last dot, e.g. com.brivovia.gamecenter.ui.MainActivity becomes
        // MainActivity; with no dot, lastIndexOf gives -1 and the whole name is kept.
        String tag = className.substring(className.lastIndexOf('.') + 1);
        msg = stackTraceElement.getMethodName() + '#'
                + stackTraceElement.getLineNumber() + " [" + msg + ']';
        // A level outside these five matches no case, and nothing is written.
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
        }
    }

    private static void log(int level, String msg, Throwable throwable) {
        // Uses the same frame depth as the two-argument log, so it too must be called from one
        // public wrapper only.
        StackTraceElement stackTraceElement = Thread.currentThread()
                .getStackTrace()[4];
        String className = stackTraceElement.getClassName();
        String tag = className.substring(className.lastIndexOf('.') + 1);
        msg = stackTraceElement.getMethodName() + '#'
                + stackTraceElement.getLineNumber() + " [" + msg + ']';
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg, throwable);
                break;
            case Log.DEBUG:
                Log.d(tag, msg, throwable);
                break;
            case Log.INFO:
                Log.i(tag, msg, throwable);
                break;
            case Log.WARN:
                Log.w(tag, msg, throwable);
                break;
            case Log.ERROR:
                Log.e(tag, msg, throwable);
                break;
        }
    }

    public static void d(String msg) {
        if (DEBUG) {
            log(Log.DEBUG, msg);
        }
    }

    public static void i(String msg) {
        if (DEBUG) {
            log(Log.INFO, msg);
        }
    }

    public static void w(String msg) {
        if (DEBUG) {
            log(Log.WARN, msg);
        }
    }

    public static void e(String msg) {
        if (DEBUG) {
            log(Log.ERROR, msg);
        }
    }

    public static void v(String msg) {
        if (DEBUG) {
            log(Log.VERBOSE, msg);
        }
    }

    public static void d(String msg, Throwable throwable) {
        if (DEBUG) {
            log(Log.DEBUG, msg, throwable);
        }
    }

    public static void i(String msg, Throwable throwable) {
        if (DEBUG) {
            log(Log.INFO, msg, throwable);
        }
    }

    public static void w(String msg, Throwable throwable) {
        if (DEBUG) {
            log(Log.WARN, msg, throwable);
        }
    }

    public static void e(String msg, Throwable throwable) {
        if (DEBUG) {
            log(Log.ERROR, msg, throwable);
        }
    }

    public static void v(String msg, Throwable throwable) {
        if (DEBUG) {
            log(Log.VERBOSE, msg, throwable);
        }
    }

}
