/*
 * Writes info and error messages to the Android log, all under the one tag BookParser.
 */
package com.ll.fishreader.library.bookparser.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "BookParser";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * e may be null.
     */
    public static void e(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }
}
