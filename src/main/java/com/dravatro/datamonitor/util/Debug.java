/*
 * Logging wrappers whose output is gated by the compile-time DEBUG flag. Setting it to false
 * silences all four methods; direct Log calls elsewhere, such as in Utils, are not affected.
 */
package com.dravatro.datamonitor.util;

import android.util.Log;

public class Debug {
    public final static boolean DEBUG = true;

    public static void e(String TAG, String string) {
        if (DEBUG) {
            Log.e(TAG, string);
        }
    }

    public static void i(String TAG, String string) {
        if (DEBUG) {
            Log.i(TAG, string);
        }
    }

    public static void w(String TAG, String string) {
        if (DEBUG) {
            Log.w(TAG, string);
        }
    }

    public static void d(String TAG, String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }
}
