package com.mlgame;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.mlgame.sdk.MLGameListener;

/**
 * Stand-in for the game SDK (sign-in, pay, analytics), which no registry serves:
 * it keeps the listener and answers init as succeeded; the lifecycle calls have no use here.
 */
public class MLGameSDK {
	private static final MLGameSDK instance = new MLGameSDK();
	MLGameListener listener;

	public static MLGameSDK getInstance() {
		return instance;
	}

	public void setSDKListener(MLGameListener listener) {
		this.listener = listener;
	}

	public void init(Activity activity) {
		listener.onResult(1, "init success");
	}

	public void onCreate() {}
	public void onStart() {}
	public void onRestart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}
	public void onNewIntent(Intent intent) {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onConfigurationChanged(Configuration newConfig) {}
	public void onBackPressed() {}
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
