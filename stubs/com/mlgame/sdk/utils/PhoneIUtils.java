package com.mlgame.sdk.utils;

import android.content.Context;

import com.mlgame.sdk.log.Log;

/** Stand-in for the game SDK's device-id service, which no registry serves: it only logs. */
public class PhoneIUtils {
	public static void initMsaId(Context context) {
		Log.d("PhoneIUtils", "initMsaId");
	}
}
