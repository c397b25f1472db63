package com.mlgame.sdk;

import android.graphics.Bitmap;

import com.mlgame.sdk.verify.MLGameToken;

import java.util.Map;

/**
 * Stand-in for the game SDK (sign-in, pay, analytics), which no registry serves:
 * the SDK's callbacks to the app.
 */
public interface MLGameListener {
	void onScreenCapturer(IScreenCapturerCallBack cb);
	void onResult(int code, String msg);
	void onAuthResult(MLGameToken token);
	void onLogout();
	void onSwitchAccount();
	void onSwitchAccount(Map map);
	void onPayResult(MLPayResult result);
	Bitmap onBitmap();
	void onLoginResult(Map map);
	void onInitResult(MLInitResult result);
	void onCustomData(String data);
}
