/*
 * Logs throwables at error level under one tag, with the stack trace included.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

public class LogTool {
    private static final String TAG = "vvportal";

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
