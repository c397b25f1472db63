/*
 * Writes debug messages to the Android log under the single tag GameLog.
 */
package com.solmevio.qszc.manling.util;

import android.util.Log;

/**
 * 游戏调试日志
 */
public class LogUtil {
	private static final String TAG = "GameLog";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
