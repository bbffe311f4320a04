/*
 * Wraps android.util.Log so that long or multi-line messages are split before they are logged.
 * Each level method hands one shared splitter a lambda bound to its tag and level. The Throwable
 * variants first append the stack trace to the message.
 */
package com.cydavio.twelfy.app;

import android.util.Log;

public class LogHelper {
    /**
     * The largest number of characters passed to a single Log call.
     */
    private static final int MAX_LOG_LENGTH = 4000;

    public static void v(String tag, String msg) {
        log(msg, string -> Log.v(tag, string));
    }

    public static void d(String tag, String msg) {
        log(msg, string -> Log.d(tag, string));
    }

    public static void i(String tag, String msg) {
        log(msg, string -> Log.i(tag, string));
    }

    public static void w(String tag, String msg) {
        log(msg, string -> Log.w(tag, string));
    }

    public static void e(String tag, String msg) {
        log(msg, string -> Log.e(tag, string));
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(msg, tr, string -> Log.v(tag, string));
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(msg, tr, string -> Log.d(tag, string));
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(msg, tr, string -> Log.i(tag, string));
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(msg, tr, string -> Log.w(tag, string));
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(msg, tr, string -> Log.e(tag, string));
    }

    // logs line by line, splitting long lines into chunks of at most MAX_LOG_LENGTH chars
    private static void log(String message, LogCB cb) {
        // A null message is logged as the text "null", and an empty message logs nothing.
        if (message == null) {
            cb.log("null");
            return;
        }
        int length = message.length();
        int start = 0;
        while (start < length) {
            int lineEnd = message.indexOf('\n', start);
            if (lineEnd == -1) {
                lineEnd = length;
            }
            do {
                // Example: a 9000-character line logs 0..4000, 4000..8000 and 8000..9000. A blank
                // line between two newlines logs an empty string, and a trailing newline adds
                // nothing.
                int logLength = Math.min(lineEnd, start + MAX_LOG_LENGTH);
                cb.log(message.substring(start, logLength));
                start = logLength;
            } while (start < lineEnd);
            // Steps over the newline itself, so it is never part of a chunk.
            start++;
        }
    }

    private static void log(String message, Throwable tr, LogCB cb) {
        String log;
        if (tr == null) {
            LogHelper.log(message, cb);
            return;
        }
        if (message != null) {
            // The message and the trace are joined with a newline, so the splitter logs them as
            // separate lines.
            log = message + "\n" + Log.getStackTraceString(tr);
        } else {
            log = Log.getStackTraceString(tr);
        }
        LogHelper.log(log, cb);
    }

    private interface LogCB {
        void log(String logMsg);
    }
}
