/*
 * Writes debug log lines only when BuildConfig.DEBUG is true.
 */
package net.pelrolix.util;

import android.util.Log;

import net.pelrolix.BuildConfig;

public class CLog {
    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
