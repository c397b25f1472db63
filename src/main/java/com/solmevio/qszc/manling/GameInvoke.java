/*
 * Static bridge from the game page to the game SDK. setActivity must run first, because login,
 * logout, showAccountCenter and pay post their SDK work to that activity's UI thread. Page calls
 * carry their arguments as query parameters, which queryOf copies into an ordered map that is
 * passed on whole. isSupportShowAccountCenter and submitExtraData call the SDK on the caller's own
 * thread.
 */
package com.solmevio.qszc.manling;

import android.app.Activity;
import android.net.Uri;

import com.mlgame.MLGamePay;
import com.mlgame.MLGameUser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 游戏页面（GameWebView）与MainActivity调用聚合SDK的桥接
 */
public class GameInvoke {
	/**
	 * Null until setActivity is called; runOnUiThread dereferences it, so an earlier call throws
	 * NullPointerException.
	 */
	private static Activity mActivity = null;

	public static void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 页面的调用来自WebView的线程，SDK调用放到UI线程
	 */
	private static void runOnUiThread(Runnable runnable) {
		mActivity.runOnUiThread(runnable);
	}

	public static void login() {
		runOnUiThread(new Runnable() {
			public void run() {
				MLGameUser.getInstance().login();
			}
		});
	}

	public static void logout() {
		runOnUiThread(new Runnable() {
			public void run() {
				MLGameUser.getInstance().logout();
			}
		});
	}

	public static boolean isSupportShowAccountCenter() {
		return MLGameUser.getInstance().isSupport("showAccountCenter");
	}

	public static void showAccountCenter() {
		runOnUiThread(new Runnable() {
			public void run() {
				MLGameUser.getInstance().showAccountCenter();
			}
		});
	}

	/**
	 * 支付，订单为页面/pay请求的全部参数
	 */
	public static void pay(Uri uri) {
		// The map is built on the caller's thread before posting, so the Runnable only carries the
		// finished map.
		final Map<String, String> order = queryOf(uri);
		runOnUiThread(new Runnable() {
			public void run() {
				MLGamePay.getInstance().pay(order);
			}
		});
	}

	/**
	 * 上传角色信息（调用方的后台线程），为页面/uploadPlayerInfo请求的全部参数
	 */
	public static void submitExtraData(Uri uri) {
		MLGameUser.getInstance().submitExtraData(queryOf(uri));
	}

	/**
	 * Keeps query order and the first value of a repeated name, e.g. ?orderId=7&price=600 gives
	 * {orderId=7, price=600}. An opaque URI such as qszc:game makes getQueryParameterNames throw
	 * UnsupportedOperationException.
	 */
	private static Map<String, String> queryOf(Uri uri) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}
}
