/*
 * Writes module messages to the Android log under one tag.
 */
package cc.valsanor.sdk.zje.utils;

import android.util.Log;

import cc.valsanor.sdk.zje.BuildConfig;

public class LogUtils {


	public static void e(String resultData) {
		// Writes only when BuildConfig.DEBUG is false, and at debug level.
		if(!BuildConfig.DEBUG){
		Log.d("BleSdkLog打印: (ZJE)", resultData);
		}
	}
	
}
