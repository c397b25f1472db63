package com.solmevio.qszc.manling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.device.yearclass.YearClass;
import com.mlgame.MLGameSDK;
import com.mlgame.sdk.MLGameListener;
import com.mlgame.sdk.verify.MLGameToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Same order as the activity requests them, since the request is compared with
	 * assertArrayEquals.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final String GAME = "https://h5.game.example/web-mobile/";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private WebViewClient client;

	private void start(boolean granted) {
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		}
		// A fixed ANDROID_ID lets the expected game URL be written out, ending in androidId=a1b2.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = (WebView) ((ViewGroup) activity.findViewById(R.id.root_layout)).getChildAt(0);
		client = shadowOf(webView).getWebViewClient();
		// Robolectric's WebView loads nothing and calls no client methods, so the page start is
		// replayed by hand. The old-API test shows the URL given here decides whether page calls
		// are accepted.
		client.onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
		idle();
	}

	@After
	public void tearDown() {
		// The lifecycle test destroys the activity itself, so a second destroy is skipped.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits in real time for timer work, draining the main looper every 50 ms so anything the
	 * timer posted runs. For example, waitFor(1500) gives about 30 rounds.
	 */
	private static void waitFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			idle();
		}
	}

	/** 页面通过 AndroidFunction.receiveFromWebView 调用（新接口） */
	private void page(String call) {
		Object js = shadowOf(webView).getJavascriptInterface("AndroidFunction");
		ReflectionHelpers.callInstanceMethod(js, "receiveFromWebView", ClassParameter.from(String.class, call));
		idle();
	}

	/**
	 * True when any message logged under the tag since the last ShadowLog.clear contains the text
	 * as a substring.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static String lastJs(WebView view) {
		// Drains posted work first, so a pending evaluateJavascript is counted.
		idle();
		return shadowOf(view).getLastEvaluatedJavascript();
	}

	private static AlertDialog exitDialog() {
		// Fails the test unless the newest alert dialog has the exit dialog's title.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出框", shadowOf(dialog).getTitle());
		return dialog;
	}

	/**
	 * Minimal request with no headers, never a redirect or gesture; only the URL, method and
	 * main-frame flag vary.
	 */
	private static WebResourceRequest request(final String url, final String method, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/**
	 * frameRate=30 is expected only when the device year class is below 2015. androidId comes from
	 * start, and app=true always ends the URL.
	 */
	@Test
	public void startLoadsGameWithDeviceInfo() {
		start(true);
		assertTrue(activity.getWindow().getDecorView().getKeepScreenOn());
		String frameRate = YearClass.get(activity) < YearClass.CLASS_2015 ? "&frameRate=30" : "";
		assertEquals(GAME + "?brand=" + Build.BRAND + "&model=" + Build.MODEL + "&source=manling_android&androidId=a1b2"
				+ frameRate + "&app=true", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void sdkInitsWhenPermissionsGranted() {
		start(true);
		assertTrue(ShadowToast.showedToast("初始化成功"));
	}

	/**
	 * Without permissions, init does not run and both permissions are requested. Denial shows the
	 * exit dialog, and a later grant with request code 1 runs init.
	 */
	@Test
	public void missingPermissionsAreAskedForThenExitOrInit() {
		start(false);
		assertFalse(ShadowToast.showedToast("初始化成功"));
		assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		exitDialog();
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(ShadowToast.showedToast("初始化成功"));
	}

	/**
	 * The WebView stays INVISIBLE from start until onPageFinished. A 404 on the main frame toasts
	 * a failure, and the next pause and resume log the SDK user out and reload the game.
	 */
	@Test
	public void httpErrorHidesGameAndResumeLoadsItAgain() {
		start(true);
		assertEquals(View.INVISIBLE, webView.getVisibility());
		String url = shadowOf(webView).getLastLoadedUrl();
		client.onReceivedHttpError(webView, request(url, "GET", true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
		assertEquals("游戏页面访问失败！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, webView.getVisibility());

		// Clearing here proves the logout and reload lines come from the resume.
		ShadowLog.clear();
		controller.pause().resume();
		idle();
		assertTrue(logged("MLGameUser", "logout"));
		assertTrue(logged("GameLog", "重新再加载游戏html"));
		client.onPageFinished(webView, url);
		assertEquals(View.VISIBLE, webView.getVisibility());
	}

	/**
	 * Sub-resource failures and a 403 on the main frame leave the game alone; only the main-frame
	 * network error toasts.
	 */
	@Test
	public void onlyMainFrameErrorsAnd404Or500HideGame() {
		start(true);
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "host lookup"; }
		};
		client.onReceivedError(webView, request(GAME + "a.png", "GET", false), error);
		client.onReceivedHttpError(webView, request(GAME, "GET", true), new WebResourceResponse("text/html", "utf-8", 403, "Forbidden", null, null));
		client.onReceivedHttpError(webView, request(GAME + "a.png", "GET", false), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
		assertFalse(ShadowToast.showedToast("游戏页面访问失败！"));
		client.onReceivedError(webView, request(GAME, "GET", true), error);
		assertTrue(ShadowToast.showedToast("游戏页面访问失败！"));
	}

	/**
	 * Pay reaches the SDK, whose pay here fails every order. The failure message holding the order
	 * map is logged under MLGameSDK.
	 */
	@Test
	public void pageCallsReachTheSdk() throws InterruptedException {
		start(true);
		page("qszc://game/pay?orderId=7&price=600");
		assertTrue(logged("MLGameSDK", "unpaid order {orderId=7, price=600}"));

		page("qszc://game/uploadPlayerInfo?roleId=3&roleName=ling");
		// The upload runs off the main thread, so this polls for up to 40 × 50 ms = 2 s.
		for (int i = 0; i < 40 && !logged("MLGameUser", "submitExtraData {roleId=3, roleName=ling}"); i++) {
			Thread.sleep(50);
		}
		assertTrue(logged("MLGameUser", "submitExtraData {roleId=3, roleName=ling}"));

		// changeAccount tells the page to log out and also logs the SDK user out.
		page("qszc://game/changeAccount");
		assertEquals("javascript:callBySystem(\"logout\")", lastJs(webView));
		assertTrue(logged("MLGameUser", "logout"));
	}

	@Test
	public void oldApiRequestsAndCallsWithoutPath() {
		start(true);
		assertNull(client.shouldInterceptRequest(webView, request("http://qszc/pay?orderId=8", "GET", false)));
		idle();
		assertTrue(logged("MLGameSDK", "unpaid order {orderId=8}"));

		// 别的网站的页面调用不到本地接口
		client.onPageStarted(webView, "https://other.example/", null);
		assertNull(client.shouldInterceptRequest(webView, request("http://qszc/pay?orderId=9", "GET", false)));
		page("qszc://game/pay?orderId=10");
		assertFalse(logged("MLGameSDK", "orderId=9") || logged("MLGameSDK", "orderId=10"));

		client.onPageStarted(webView, GAME + "index.html", null);
		page("qszc:game");
		assertEquals("WebView调用参数非法", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * loaded signs in, and the SDK answers with user<n> and a 36-character UUID token. Both reach
	 * the page as one query-style argument.
	 */
	@Test
	public void sdkLoginAndLogoutReachTheGame() {
		start(true);
		page("qszc://game/loaded");
		assertTrue(lastJs(webView).matches("javascript:callBySystem\\(\"login\",\"game_uin=user\\d+&token=[-0-9a-f]{36}\"\\)"));

		// The listener the activity registered, read from the SDK's package-private field.
		MLGameListener sdk = ReflectionHelpers.getField(MLGameSDK.getInstance(), "listener");
		sdk.onLogout();
		assertEquals("javascript:callBySystem(\"logout\")", lastJs(webView));
	}

	/**
	 * Result codes 2 and 5 toast init and login failures; code 8 leads to an analytics logout.
	 */
	@Test
	public void sdkFailuresAreShown() {
		start(true);
		MLGameListener sdk = ReflectionHelpers.getField(MLGameSDK.getInstance(), "listener");
		sdk.onAuthResult(new MLGameToken(false, null, null));
		assertEquals("获取Token失败", ShadowToast.getTextOfLatestToast());
		sdk.onResult(2, "");
		assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());
		sdk.onResult(5, "");
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		sdk.onResult(8, "");
		assertTrue(logged("MLAnalytics", "logout"));
	}

	/**
	 * loaded starts the heartbeat, and the page's heartbeat call resets the miss count. The exit
	 * toast, SDK logout and reload do not come within 7.5 s of loaded, but do come by 11 s.
	 */
	@Test
	public void twoMissedHeartbeatsReloadGame() throws InterruptedException {
		start(true);
		page("qszc://game/loaded");
		waitFor(1500);
		assertEquals("javascript:callBySystem(\"heartbeat\")", lastJs(webView));
		page("qszc://game/heartbeat");
		// 页面心跳清零后，第2、3次心跳只丢失两次，第4次才退出
		waitFor(6000);
		assertFalse(ShadowToast.showedToast("连接失败，退出登录！"));
		ShadowLog.clear();
		waitFor(3500);
		assertTrue(ShadowToast.showedToast("连接失败，退出登录！"));
		assertTrue(logged("MLGameUser", "logout"));
		assertTrue(logged("GameLog", "重新再加载游戏html"));
	}

	/**
	 * Back shows the exit dialog with 取消 on the positive button and 确定 on the neutral one. After
	 * dismissal, onKeyDown for back returns false and shows the dialog again.
	 */
	@Test
	public void backShowsExitDialog() {
		start(true);
		activity.onBackPressed();
		AlertDialog dialog = exitDialog();
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		dialog.dismiss();
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(exitDialog().isShowing());
	}

	/**
	 * Each lifecycle call forwarded to the SDK appears as a log line "<name>==" under MLGameSDK.
	 * Destroy also destroys and detaches the WebView and clears mTimer.
	 */
	@Test
	public void lifecycleReachesSdkAndWebView() {
		start(true);
		page("qszc://game/loaded");
		controller.pause();
		assertTrue(shadowOf(webView).wasOnPauseCalled());
		controller.stop().restart().start().resume();
		assertTrue(shadowOf(webView).wasOnResumeCalled());
		controller.newIntent(new Intent());
		activity.onActivityResult(1, 0, null);
		activity.onConfigurationChanged(new Configuration());
		for (String call : new String[] { "onStart", "onRestart", "onResume", "onPause", "onStop", "onNewIntent", "onActivityResult", "onConfigurationChanged" }) {
			assertTrue(call, logged("MLGameSDK", call + "=="));
		}
		controller.pause().stop().destroy();
		assertTrue(logged("MLGameSDK", "onDestroy=="));
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertNull(webView.getParent());
		assertNull(ReflectionHelpers.getField(activity, "mTimer"));
	}

	@Test
	public void staticFilesAreAnsweredFromCache() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		// Port 0 lets the system choose a free port; hits counts real fetches of game.js.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.js", exchange -> {
			hits.incrementAndGet();
			byte[] body = "var game = 1;".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/javascript; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			start(true);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.js";
			// Two intercepts of one URL with a single server hit show the second answer comes from
			// the cache. The charset is split off the MIME type.
			for (int i = 0; i < 2; i++) {
				WebResourceResponse response = client.shouldInterceptRequest(webView, request(url, "GET", false));
				assertEquals("application/javascript", response.getMimeType());
				assertArrayEquals("var game = 1;".getBytes("UTF-8"), response.getData().readAllBytes());
			}
			assertEquals(1, hits.get());
			// A main-frame navigation to another game page is taken over and loaded into the same
			// WebView.
			assertTrue(client.shouldOverrideUrlLoading(webView, request(GAME + "next.html", "GET", true)));
			assertEquals(GAME + "next.html", shadowOf(webView).getLastLoadedUrl());
		} finally {
			server.stop(0);
		}
	}
}
