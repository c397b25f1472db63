package com.mlgame.sdk.log;

/** Stand-in for the game SDK, which no registry serves: its log, handed to android.util.Log. */
public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
