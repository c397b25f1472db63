package com.mlgame.sdk.verify;

/**
 * Stand-in for the game SDK (sign-in, pay, analytics), which no registry serves:
 * the result of a sign-in.
 */
public class MLGameToken {
	private final boolean suc;
	private final String userID;
	private final String token;

	public MLGameToken(boolean suc, String userID, String token) {
		this.suc = suc;
		this.userID = userID;
		this.token = token;
	}

	public boolean isSuc() {
		return suc;
	}

	public String getToken() {
		return token;
	}

	public String getUserID() {
		return userID;
	}
}
