package com.zenvavan.glocomgo.utils;

import android.util.Log;

/**
 * The app's logging facade over android.util.Log.
 */
public class Logger {

    /** Logcat drops the rest of an entry past about 4 KB; dL splits longer messages. */
    private static final int MAX_ENTRY = 4000;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Debug for long messages (e.g. the whole init response), logged in chunks. */
    public static void dL(String tag, String msg) {
        for (int i = 0; i < msg.length(); i += MAX_ENTRY) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + MAX_ENTRY)));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
