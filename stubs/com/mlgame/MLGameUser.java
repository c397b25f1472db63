package com.mlgame;

import com.mlgame.sdk.log.Log;
import com.mlgame.sdk.verify.MLGameToken;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the game SDK (sign-in, pay, analytics), which no registry serves:
 * each login signs a new user in and answers a good token made for it; it supports no feature
 * (no account centre, no exit screen).
 */
public class MLGameUser {
	private static final MLGameUser instance = new MLGameUser();
	private int logins = 0;
	private String userId = null;

	public static MLGameUser getInstance() {
		return instance;
	}

	public void login() {
		userId = "user" + (++logins);
		Log.d("MLGameUser", "login " + userId);
		MLGameSDK.getInstance().listener.onAuthResult(new MLGameToken(true, userId, UUID.randomUUID().toString()));
	}

	public void logout() {
		Log.d("MLGameUser", "logout " + userId);
		userId = null;
	}

	public boolean isSupport(String feature) {
		return false;
	}

	public void showAccountCenter() {
		Log.d("MLGameUser", "showAccountCenter");
	}

	public void exit() {
		Log.d("MLGameUser", "exit");
	}

	public void submitExtraData(Map<String, String> data) {
		Log.d("MLGameUser", "submitExtraData " + data);
	}
}
