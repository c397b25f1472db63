package com.mlgame;

import java.util.Map;

/**
 * Stand-in for the game SDK (sign-in, pay, analytics), which no registry serves:
 * a billing stand-in that answers every order unpaid.
 */
public class MLGamePay {
	private static final int PAY_FAILED = 11;
	private static final MLGamePay instance = new MLGamePay();

	public static MLGamePay getInstance() {
		return instance;
	}

	public void pay(Map<String, String> order) {
		MLGameSDK.getInstance().listener.onResult(PAY_FAILED, "pay failed, unpaid order " + order);
	}
}
