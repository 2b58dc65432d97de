/*
 * Sends every SDK log line along two independent routes: to Logcat when logSwitch is set, and
 * through the shared static writer when logToFile is set and a writer exists. Each level method
 * calls Logcat first and then the private write, which stamps, formats and flushes one line. init
 * and the two switches may be set in any order, since write checks both the flag and the writer on
 * every line.
 */
package com.jalnolor.bluetoothsdk.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log. Lines go to android.util.Log while the log switch is on, and to the writer or file
 * given to init while file logging is on. Config.setDebug turns both on.
 */
public class LogUtils {
    private static final String TAG = "ScBleSdk";
    private static boolean logSwitch = false;
    private static boolean logToFile = false;
    private static Writer writer;

    public static void init(Writer writer) {
        LogUtils.writer = writer;
    }

    /**
     * A relative path is taken under the app's files folder. Lines are appended.
     */
    public static void init(Context context, String path) {
        File file = new File(path);
        // With a null context, a relative path stays relative to the process working folder.
        if (!file.isAbsolute() && context != null) {
            file = new File(context.getFilesDir(), path);
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            // The true argument opens the file in append mode. If opening fails, writer keeps
            // whatever it held before.
            writer = new FileWriter(file, true);
        } catch (IOException e) {
            Log.e(TAG, "Log file open failed: " + path, e);
        }
    }

    public static void setLogSwitch(boolean logSwitch) {
        LogUtils.logSwitch = logSwitch;
    }

    public static boolean getLogSwitch() {
        return logSwitch;
    }

    public static void setLogToFile(boolean logToFile) {
        LogUtils.logToFile = logToFile;
    }

    public static boolean getLogToFile() {
        return logToFile;
    }

    public static void d(String msg) {
        if (logSwitch) {
            Log.d(TAG, msg);
        }
        write("D", TAG, msg);
    }

    public static void i(String msg) {
        if (logSwitch) {
            Log.i(TAG, msg);
        }
        write("I", TAG, msg);
    }

    /**
     * The file line carries the stack trace after a newline, while Logcat gets the throwable
     * itself.
     */
    public static void i(String msg, Throwable tr) {
        if (logSwitch) {
            Log.i(TAG, msg, tr);
        }
        write("I", TAG, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * The given tag replaces ScBleSdk in both Logcat and the file line.
     */
    public static void e(String tag, String msg) {
        if (logSwitch) {
            Log.e(tag, msg);
        }
        write("E", tag, msg);
    }

    /**
     * Being synchronized keeps lines from different threads whole and in order. Flushing each line
     * leaves the file complete up to the last call. After the time, a line reads like E/ScBleSdk:
     * message.
     */
    private static synchronized void write(String level, String tag, String msg) {
        if (!logToFile || writer == null) {
            return;
        }
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            // Write failures go to Logcat whether or not logSwitch is on.
            Log.e(TAG, "Log write failed", e);
        }
    }
}
