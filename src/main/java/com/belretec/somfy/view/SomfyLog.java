/*
 * Static logging helper. When SOMFY_DEBUG_ENABLE is true, each level method sends the message to
 * logcat and also appends it to applicationLog.txt, which is kept in a folder under
 * LogGetter.GET_LOGS_URI named after the app name plus "Log". appendLog creates the folder and the
 * file on demand and opens the file in append mode on every call. deleteLogFile removes the file
 * but leaves the folder.
 */
package com.belretec.somfy.view;

import android.util.Log;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.logs.LogGetter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class SomfyLog {

    public static final String SOMFY_DEBUG_TAG = "ExampleVendor";
    /**
     * Mutable at runtime; when false, the d, i, e, w and two-argument v methods write nothing to
     * logcat or to the file.
     */
    public static boolean SOMFY_DEBUG_ENABLE = true;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    public static final long MAX_FILE_SIZE = 8 * 1024 * 1024;// in bytes == 8MB

    public static final void d(String tag, String msg) {
        if (SOMFY_DEBUG_ENABLE) {
            Log.d(tag, msg);
            appendLog(tag, msg);
        }
    }

    public static final void i(String tag, String msg) {
        if (SOMFY_DEBUG_ENABLE) {
            Log.i(tag, msg);
            appendLog(tag, msg);
        }
    }

    public static final void e(String tag, String msg) {
        if (SOMFY_DEBUG_ENABLE) {
            Log.e(tag, msg);
            appendLog(tag, msg);
        }
    }

    /**
     * The stack frames are written in Arrays.toString form after a newline; if reading them
     * throws, for example because tr is null, only the message is written.
     */
    public static final void e(String tag, String msg, Throwable tr) {
        if (SOMFY_DEBUG_ENABLE) {
            Log.e(tag, msg, tr);
            String strStactTrace = "";
            try {
                strStactTrace = Arrays.toString(tr.getStackTrace());
            } catch (Exception excep) {

            }
            appendLog(tag, msg + "\n" + strStactTrace);
        }
    }

    public static final void v(String tag, String msg) {
        if (SOMFY_DEBUG_ENABLE) {
            Log.v(tag, msg);
            appendLog(tag, msg);
        }
    }

    public static final void w(String tag, String msg) {
        if (SOMFY_DEBUG_ENABLE) {
            Log.w(tag, msg);
            appendLog(tag, msg);
        }
    }

    /**
     * Each entry is written as "yyyy-MM-dd HH:mm:ss -  key - text" followed by CR LF, and the file
     * is opened and closed for every entry.
     */
    public static void appendLog(String key, String text) {
        Calendar.getInstance();
        File logDir = new File(LogGetter.GET_LOGS_URI.getAbsoluteFile() + "/" + SomfyApplication.APP_NAME + "Log");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        File logFile = new File(logDir.getAbsolutePath() + "/" + "applicationLog.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter buf = null;
        try {
            // Passing true appends to the file instead of truncating it.
            buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(getLogDate() + " -  " + key + " - " + text);
            buf.append('\r');
            buf.append('\n');
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }

    /**
     * A new formatter on every call avoids sharing one SimpleDateFormat between threads, since
     * that class is not thread-safe; it uses the default locale and time zone.
     */
    public static String getLogDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(System.currentTimeMillis());
    }

    /**
     * Ignores both the exception and the debug flag and writes only to the file, not to logcat.
     */
    public static void v(String tag, String string, SocketException ex) {
        appendLog(tag, string);


    }

    /**
     * Returns early when the folder is missing; otherwise only applicationLog.txt is removed.
     */
    public static void deleteLogFile() {
        File logDir = new File(LogGetter.GET_LOGS_URI.getAbsoluteFile() + "/" + SomfyApplication.APP_NAME + "Log");
        if (!logDir.exists()) {
            return;
        }
        File logFile = new File(logDir.getAbsolutePath() + "/" + "applicationLog.txt");
        if (logFile.exists()) {
            try {
                logFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
