/*
 * Writes the text at debug level under a fixed tag, depending on BuildConfig.DEBUG.
 */
package cc.valsanor.sdk.hc.utils;

import android.util.Log;

import cc.valsanor.sdk.hc.BuildConfig;

public class LogUtils {


	public static void e(String resultData) {
		if(!BuildConfig.DEBUG){
		Log.d("BleSdkLog打印: (HC-08)", resultData);
		}
	}
	
}
