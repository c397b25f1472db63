/*
 * Runs an HTML5 game inside an Android WebView and connects it to native login, payment, logout
 * and player-info calls made through GameInvoke. loadGame stores the base address. __loadGame then
 * appends device parameters and loads the page through the cache interceptor while the view is
 * hidden. The WebViewClient shows the view on the first finished page, and showErrorPage hides it
 * on a main-frame failure; whichever happens first wins until the next load resets both flags. The
 * page calls native code through the AndroidFunction object or, until that is first used, by
 * requesting URLs whose host is qszc, and both routes end in receiveFromWebView. Native code
 * answers by running callBySystem(...) scripts via sendToWebView.
 */
package com.solmevio.qszc.manling;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.device.yearclass.YearClass;
import com.solmevio.qszc.manling.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class GameWebView {
	//webview-java互相调用
	private Activity mContext = null;
	private WebView mWebView = null;
	/**
	 * For each load, only one of these two flags ends up set: whichever of onPageFinished or
	 * showErrorPage runs first sets its flag and turns the other into a no-op, and __loadGame
	 * clears both.
	 */
	private boolean isPageFinished = false;
	private boolean isShowErrorPage = false;

	/**
	 * Base game address without device parameters; every reload rebuilds the request from it, and
	 * isGamePage uses it as the allowed origin.
	 */
	private String mHostUrl = "";
	//当前主页面地址，只有游戏自己的页面可以调用本地接口
	private volatile String mPageUrl = "";
	/**
	 * Static handle to the most recently constructed instance, used by JSInterface and the upload
	 * thread; onDestroy clears it only while it still points to the instance being destroyed.
	 */
	static private GameWebView self = null;
	public boolean isGameLoadFinished = false;
	/**
	 * Set the first time the page calls AndroidFunction and never reset. After that, qszc requests
	 * are no longer treated as calls, and heartbeatGame and MainActivity's heartbeat timer become
	 * active.
	 */
	public boolean isNewJsApi = false;

	//心跳机制
	public int lostHearbeatNum = 0;

	private class JSInterface {
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
		public void receiveFromWebView(final String data) {
			// Calls are dropped unless the current main page has the same scheme and authority as
			// mHostUrl, so a page navigated to elsewhere cannot trigger login or payment.
			if (!isGamePage()) {
				return;
			}
			isNewJsApi = true;
			// data is parsed as a URL whose path names the action, for example a string with path
			// /pay; its query stays in the Uri for the handler.
			Uri url = Uri.parse(data);
			GameWebView.self.receiveFromWebView(url);
		}
	}

	/**
	 * Settings, the bridge and both clients are installed here, so they are in place before any
	 * loadGame call.
	 */
	GameWebView(Activity context, WebView webview) {
		self = this;
		mContext = context;
		mWebView = webview;
		initWebView();
	}

	/**
	 * 加载游戏
	 */
	public void loadGame(String url) {
		mHostUrl = url;
		onLoadPage();
		__loadGame();
	}

	/**
	 * // 重新再加载游戏
	 */
	public void reloadGame() {
		// onRequestLogout and onReloadPage both call GameInvoke.logout, so it runs twice before
		// __loadGame resets state and reloads.
		onRequestLogout();
		onReloadPage();
		__loadGame();
	}

	/**
	 * // 心跳包
	 */
	public void heartbeatGame() {
		// A /heartbeat call from the page resets lostHearbeatNum through onHeartbeat; pages that
		// never used AndroidFunction get no heartbeat.
		if (!isNewJsApi) {
			return;
		}
		sendToWebView(String.format("javascript:callBySystem(\"heartbeat\")"));
	}

	/**
	 * // 登录游戏
	 */
	public void loginGame(String user_id, String token) {
		// Example: user 42 with token abc runs callBySystem("login","game_uin=42&token=abc").
		sendToWebView(String.format("javascript:callBySystem(\"login\",\"%s\")", "game_uin=" + user_id + "&token=" + token));
	}

	/**
	 * 退出游戏
	 */
	public void logoutGame() {
		sendToWebView(String.format("javascript:callBySystem(\"logout\")"));
	}

	/**
	 * 销毁webview
	 */
	public void onDestroy() {
		if (null != mWebView) {
			// Loading an empty document stops the running game before the view is detached and
			// destroyed; mWebView is null afterwards, so onPause, onResume and sendToWebView must
			// not be called on this instance again.
			mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			// 清空历史
			mWebView.clearHistory();
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		if (self == this) {
			self = null;
		}
	}

	public void onPause() {
		//暂停Webview
		mWebView.onPause();
	}

	public void onResume() {
		//恢复Webview
		mWebView.onResume();

		/**
		 * 如果是网页错误，需要再次从新主动加载游戏一次
		 */
		tryLoadGameWhenError();
	}

	/**
	 * 加载错误（网页404、服务500等）后重新加载游戏
	 */
	public void tryLoadGameWhenError() {

		// Reloads only after showErrorPage ran for the current load; a page that loaded normally
		// is left as it is on resume.
		if (isShowErrorPage) {
			// 主动退出
			onRequestLogout();

			// 再加载游戏
			onReloadPage();
			__loadGame();
		}
	}

	/**
	 * 加载游戏页面，附带设备信息
	 */
	private void __loadGame() {

		// Clearing these flags lets the next onPageFinished or error callback act again; the view
		// stays hidden until a page finishes.
		isShowErrorPage = false;
		isPageFinished = false;
		isGameLoadFinished = false;
		//重置心跳
		lostHearbeatNum = 0;
		mWebView.setVisibility(View.INVISIBLE);

		//获取手机品牌型号设备id
		String brand = android.os.Build.BRAND;//手机品牌
		String model = android.os.Build.MODEL;
		String device_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// Java guarantees UTF-8 support, so the empty catch does not run in practice; on
			// failure the raw value would stay in place.
			brand = URLEncoder.encode(brand, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			model = URLEncoder.encode(model, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = "";
		// GAME_URL has no '?', so it becomes
		// ".../web-mobile/?brand=B&model=M&source=manling_android&androidId=ID", followed by
		// &app=true. The test is > 0, so a '?' at index 0 still takes the else branch.
		if (mHostUrl.indexOf("?") > 0) {
			url = mHostUrl + "&brand=" + brand + "&model=" + model + "&source=manling_android&androidId=" + device_id;
		} else {
			url = mHostUrl + "?brand=" + brand + "&model=" + model + "&source=manling_android" + "&androidId=" + device_id;
		}

		// 低性能机器访问游戏要加帧率检测
		if (YearClass.get(mContext) < YearClass.CLASS_2015) {
			// 2015年之前的机器采用30帧!
			url += "&frameRate=30";
		}
		url += "&app=true";

		WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView, url);
	}

	/**
	 * 初始化WebView设置与回调
	 */
	private void initWebView() {


		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		// 将JSInterface类以AndroidFunction的名字添加到WebView组件中
		JSInterface js_interface = new JSInterface();
		// The bridge is visible to every page loaded in this view; the isGamePage check inside
		// JSInterface limits who can use it.
		mWebView.addJavascriptInterface(js_interface, "AndroidFunction");

		// This local shadows the static field and always refers to the instance that owns these
		// clients.
		final GameWebView self = this;
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				//页面已完成加载就不再处理
				if (isPageFinished) {
					return;
				}
				//显示过错误页面就不需要再显示页面了
				if (isShowErrorPage) {
					return;
				}

				isPageFinished = true;
				mWebView.setVisibility(View.VISIBLE);

				LogUtil.d("onPageFinished, url = " + url);
				self.onFinishLoadPage();
			}

			@Override
			public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
				LogUtil.d("onPageStarted, url = " + url);
				// Recorded when loading starts, so isGamePage checks the page currently being
				// loaded rather than the previous one.
				mPageUrl = url;
			}

			/**
			 * 在WebView显示网页内容时处理网页跳转的URL，返回真则不跳转，返回假则跳转。
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.d("shouldOverrideUrlLoading, url = " + url);
				// 通过webview cache加载
				WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView, url);
				return true;
			}

			@Override
			@Nullable
			public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
				LogUtil.d("shouldInterceptRequest, url = " + url);
				return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
			}

			@Override
			@Nullable
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest url) {
				//拦截本地调用接口（host为qszc）
				if (!isNewJsApi && url.getUrl().getHost().compareTo("qszc") == 0) {
					if (isGamePage()) {
						self.receiveFromWebView(url.getUrl());
					}
					return null;
				}else {
					// 其他请求交给缓存拦截器处理
					return  WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
				}

			}

			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest url) {
				WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView, url.getUrl().toString());
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				//android 6.0以下在此处理
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					LogUtil.d("onReceivedError (android version below 6.0), code = " + errorCode + ", desc = " + description);
					showErrorPage();  //  错误页面显示
				}
			}

			@Override
			@TargetApi(android.os.Build.VERSION_CODES.M)
			public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
				super.onReceivedError(view, req, rerr);
				// Failures of subresources are ignored; only the main document shows the error
				// page.
				if (req.isForMainFrame()) {
					LogUtil.d("onReceivedError (android version above 6.0), code = " + rerr.getErrorCode() + ", desc = " + rerr.getDescription());
					showErrorPage();
				}
			}

			//处理http status code(404,500)
			//android 6.0以上通过httperror
			@Override
			@TargetApi(android.os.Build.VERSION_CODES.M)
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				// 这个是http的错误,主页面404或500就显示错误网页
				int statusCode = errorResponse.getStatusCode();
				// Only 404 and 500 count; other statuses, such as 503, leave the page as loaded.
				if (request.isForMainFrame() && (404 == statusCode || 500 == statusCode)) {
					LogUtil.d("deal http error(android version above 6.0), statusCode = " + statusCode);
					showErrorPage();
				}
			}

		});


		mWebView.setWebChromeClient(new WebChromeClient() {
			/**
			 * 把html页面中的<title>中title 通过onReceivedTitle返回
			 * @param view WebView
			 * @param title <title>中的title
			 */
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				//错误页面在android 6.0以下用title判断
				if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
						&& (title.contains("404")
						|| title.contains("500")
						|| title.contains("Error")
						|| title.contains("找不到网页")
						|| title.contains("网页无法打开"))
						) {
					LogUtil.d("deal http error(android version below 6.0), title = " + title);
					showErrorPage();
				}
			}

		});
	}

	/**
	 * 当前主页面是否与游戏地址同源
	 */
	private boolean isGamePage() {
		Uri page = Uri.parse(mPageUrl);
		Uri host = Uri.parse(mHostUrl);
		return TextUtils.equals(page.getScheme(), host.getScheme()) && TextUtils.equals(page.getAuthority(), host.getAuthority());
	}

	/**
	 * 页面与JAVA交互动作
	 */
	protected void receiveFromWebView(Uri url) {

		// The path is matched exactly; paths not listed below are ignored without feedback.
		String path = url.getPath();
		if (null == path) {
			show(mContext, "WebView调用参数非法");
			return;
		}

		if (path.compareTo("/heartbeat") == 0) {
			onHeartbeat();
			return;
		}
		// /loaded marks the game as ready and asks GameInvoke to start the login.
		if (path.compareTo("/loaded") == 0) {
			isGameLoadFinished = true;
			onRequestLogin();
			return;
		}
		if (path.compareTo("/logined") == 0) {
			onFinishLogin();
			return;
		}
		if (path.compareTo("/logouted") == 0) {
			onFinishLogout();
			return;
		}
		if (path.compareTo("/logout") == 0 || path.compareTo("/logerr") == 0) {
			onRequestLogout();
			return;
		}
		if (path.compareTo("/updateVer") == 0) {
			// 不处理
			return;
		}
		if (path.compareTo("/pay") == 0) {
			onRequestPay(url);
			return;
		}
		if (path.compareTo("/uploadPlayerInfo") == 0) {
			// 在后台线程上传角色信息
			new Thread(new Runnable() {
				public void run() {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					GameWebView.self.onUploadPlayerInfo(url);
				}
			}).start();
			return;
		}
		if (path.compareTo("/changeAccount") == 0) {
			// The page is told to log out before GameInvoke.logout runs.
			logoutGame(); //先退出
			onRequestChangeAccount();
			return;
		}
	}

	/**
	 * // 发送js到webview
	 */
	public void sendToWebView(final String jsScript) {

		// evaluateJavascript 需要api >= 19(4.4)，低版本使用loadUrl
		mWebView.post(new Runnable() {
			@TargetApi(Build.VERSION_CODES.KITKAT)
			@Override
			public void run() {
				// Posting to the view's thread lets callers on any thread use this method. Before
				// KitKat, loadUrl runs the javascript: string; from KitKat on, the evaluation
				// result is discarded.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					mWebView.loadUrl(jsScript);
					return;
				}

				mWebView.evaluateJavascript(jsScript, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {

					}
				});
			}
		});
	}

	private void show(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}


	/**
	 * 显示错误页面
	 */
	public void showErrorPage() {
		//页面已完成加载就不再处理
		if (isPageFinished) {
			return;
		}
		//显示过错误页面就不需要再显示页面了
		if (isShowErrorPage) {
			return;
		}

		show(mContext, "游戏页面访问失败！");
		isShowErrorPage = true;
		// Clearing this marks the game as not ready after a failure.
		isGameLoadFinished = false;

		mWebView.setVisibility(View.INVISIBLE);
	}

	/**
	 * // 加载页面
	 */
	private void onLoadPage() {
		LogUtil.d("[GameLog]第一次请求加载游戏html");
	}

	/**
	 * 重新再加载游戏
	 */
	private void onReloadPage() {
		//sdk退出登录，再调用浏览器再加载;
		GameInvoke.logout();
		LogUtil.d("[GameLog]重新再加载游戏html,需要退出sdk");
	}

	/**
	 * // 完成页面
	 */
	private void onFinishLoadPage() {
		LogUtil.d("[GameLog]游戏html加载成功");
	}

	/**
	 * // 交付支付
	 */
	private void onRequestPay(Uri uri) {
		LogUtil.d("[GameLog]游戏请求支付");
		GameInvoke.pay(uri);
	}

	/**
	 * // 交付登录
	 */
	private void onRequestLogin() {
		LogUtil.d("[GameLog]游戏加载成功，请求登录");
		GameInvoke.login();
	}

	/**
	 * // 实现登录
	 */
	private void onFinishLogin() {
		LogUtil.d("[GameLog]游戏登录成功");
		if (GameInvoke.isSupportShowAccountCenter()) {
			GameInvoke.showAccountCenter();
		}
	}

	/**
	 * // 交付退出
	 */
	private void onRequestLogout() {
		LogUtil.d("[GameLog]游戏退出，请求SDK退出");
		GameInvoke.logout();
	}

	/**
	 * // 实现退出
	 */
	private void onFinishLogout() {
		LogUtil.d("[GameLog]游戏退出成功");
	}

	/**
	 * // 交付切换账号
	 */
	private void onRequestChangeAccount() {
		LogUtil.d("[GameLog]游戏请求切换账号");
		GameInvoke.logout();
	}

	/**
	 * // 传游戏信息给SDK 上传角色信息
	 */
	private void onUploadPlayerInfo(Uri uri) {
		LogUtil.d("[GameLog]游戏请求上传信息");
		GameInvoke.submitExtraData(uri);
	}

	/**
	 * // 游戏心跳包
	 */
	private void onHeartbeat() {
		LogUtil.d("[GameLog]收到游戏心跳");
		//设置成最新的心跳（在UI线程上，与心跳计时同一线程）
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				// The reset runs on the UI thread, where MainActivity's timer also increments the
				// counter, so the two never race.
				lostHearbeatNum = 0;
			}
		});
	}

}
