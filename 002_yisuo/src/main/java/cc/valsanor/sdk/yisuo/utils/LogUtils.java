/*
 * Static helper that forwards messages to the Android log under a fixed tag.
 */
package cc.valsanor.sdk.yisuo.utils;

import android.util.Log;

import cc.valsanor.sdk.yisuo.BuildConfig;

public class LogUtils {

    public static void e(String msg) {
        // Writes at warning level, and only in non-debug builds.
        if (!BuildConfig.DEBUG) {
            Log.w("BleSdkLog\u6253\u5370: (YISUO)", msg);
        }
    }
}
