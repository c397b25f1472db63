package com.mlgame.sdk.plugin;

import com.mlgame.sdk.log.Log;

/** Stand-in for the game SDK's analytics, which no registry serves: it only logs. */
public class MLAnalytics {
	private static final MLAnalytics instance = new MLAnalytics();

	public static MLAnalytics getInstance() {
		return instance;
	}

	public void logout() {
		Log.d("MLAnalytics", "logout");
	}
}
