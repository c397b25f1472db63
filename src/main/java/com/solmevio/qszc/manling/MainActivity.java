/*
 * Main game screen. onCreate builds a full-screen WebView wrapped in GameWebView and loads
 * GAME_URL, then registers the SDK listener and initializes the SDK once the phone-state and
 * storage permissions are granted. SDK callbacks are posted to the UI thread and drive the page: a
 * successful authentication starts the heartbeat and logs into the game, and a logout or account
 * switch logs the page out. A Timer heartbeat counts unanswered heartbeats in GameWebView and
 * reloads the game after two. Each lifecycle callback is forwarded to the SDK, and the WebView is
 * paused, resumed and destroyed along with the activity.
 */
package com.solmevio.qszc.manling;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solmevio.qszc.manling.util.LogUtil;
import com.mlgame.MLGameSDK;
import com.mlgame.MLGameUser;
import com.mlgame.sdk.IScreenCapturerCallBack;
import com.mlgame.sdk.MLGameListener;
import com.mlgame.sdk.MLInitResult;
import com.mlgame.sdk.MLPayResult;
import com.mlgame.sdk.log.Log;
import com.mlgame.sdk.plugin.MLAnalytics;
import com.mlgame.sdk.utils.PhoneIUtils;
import com.mlgame.sdk.verify.MLGameToken;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 代表一个游戏主界面
 */
public class MainActivity extends Activity {

    final String GAME_URL = "https://h5.game.example/web-mobile/";

	/**
	 * Null before createWebView and after onDestroy.
	 */
	private GameWebView mGameWebView = null;
	/**
	 * Non-null only while a heartbeat runs; stopHeartbeat cancels the timer and clears this field.
	 */
	private Timer mTimer = null;

	/**
	 * 聚合SDK创建
	 */
    private void createSDK(){
		//sdk错误可以退出游戏
		GameInvoke.setActivity(this);

		PhoneIUtils.initMsaId(this);
		MLGameSDK.getInstance().setSDKListener(new MLGameListener() {
			@Override
			public void onScreenCapturer(IScreenCapturerCallBack cb) {

			}

			@Override
			public void onResult(int code, final String msg) {
				// The SDK may call back on any thread; toasts and WebView calls need the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("MLGameSDK", "onResult:" + msg);
						// Only codes 1, 2, 5 and 8 get special handling; any other code is just
						// logged.
						switch (code) {
							case 1: {//初始化成功
								show("初始化成功");
								break;
							}
							case 2: {//初始化失败
								show("初始化失败");
								break;
							}
							case 5: {//登录失败
								show("登录失败");
								break;
							}
							case 8: {
								MLAnalytics.getInstance().logout();
								break;
							}
							default: {
								Log.d("MLGameSDK", "message:" + msg);
							}
						}
					}
				});

			}

			@Override
			public void onAuthResult(final MLGameToken token) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// startHeartbeat runs before loginGame but returns at once if the page has
						// not used AndroidFunction yet.
						if (token.isSuc()) {
							String token_val = token.getToken();
							String user_id = token.getUserID();
							hideBottomUIMenu();
							startHeartbeat();
							mGameWebView.loginGame(user_id, token_val);
						} else {
							show("获取Token失败");
						}
					}
				});
			}

			@Override
			public void onLogout() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show("个人中心退出帐号成功");
						mGameWebView.logoutGame();
					}
				});
			}


			@Override
			public void onSwitchAccount() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show("切换帐号成功");
						mGameWebView.logoutGame();
					}
				});
			}

			@Override
			public void onSwitchAccount(Map map) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show("切换帐号并登录成功");
						mGameWebView.logoutGame();
					}
				});
			}

			@Override
			public void onPayResult(MLPayResult mlPayResult) {
			}

			@Override
			public Bitmap onBitmap() {
				return null;
			}

			@Override
			public void onLoginResult(Map map) {

			}

			@Override
			public void onInitResult(MLInitResult mlInitResult) {

			}

			@Override
			public void onCustomData(String s) {

			}
		});

		//动态权限申请
		try {
			//权限申请，存储权限和手机信息读取权限
			if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// The SDK is initialized here only when both permissions are already granted.
				// Otherwise, or if the check throws, it waits for onRequestPermissionsResult with
				// request code 1.
				MLGameSDK.getInstance().init(this);
				MLGameSDK.getInstance().onCreate();
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.READ_PHONE_STATE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
			}
		} catch (Exception e) {
			ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.READ_PHONE_STATE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
	}

	private void createWebView() {
		// 创建webview
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		WebView webview = new WebView(getApplicationContext());
		webview.setLayoutParams(layoutParams);

		ConstraintLayout layout = findViewById(R.id.root_layout);
		// Index -1 appends the WebView as the last child of the root layout, so it draws above the
		// earlier children.
		layout.addView(webview, -1);
		webview.setBackgroundColor(Color.TRANSPARENT); //设置背景色
		webview.setVisibility(View.VISIBLE);

		// GameWebView configures the view in its constructor, so loadGame must come after
		// construction.
		mGameWebView = new GameWebView(this, webview);

		// 加载游戏
		mGameWebView.loadGame(GAME_URL);
	}

	private void show(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/*
	心跳机制：延迟1s开始，每3s一次
	*/

	private void startHeartbeat() {
		if (null == mGameWebView ) {
			return;
		}
		if (false == mGameWebView.isNewJsApi) {
			return;
		}

		// Cancelling any earlier timer keeps a repeated login from running two heartbeats at once.
		stopHeartbeat();

		mGameWebView.lostHearbeatNum  = 0;
		mTimer = new Timer();
		// Timer ticks run on the timer's own thread, so each tick moves to the UI thread before
		// touching the counter or the WebView.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						// Example: first tick at 1 s moves 0→1 and sends; unanswered, the tick at
						// 4 s moves 1→2; at 7 s the counter is 2, so the game logs out and
						// reloads.
						if (mGameWebView.lostHearbeatNum >= 2) {
							LogUtil.d("[GameLog]游戏心跳丢失，退出游戏");
							show("连接失败，退出登录！");
							stopHeartbeat();

							// 主动退出
							GameInvoke.logout();

							// 再加载游戏
							mGameWebView.reloadGame();
							return;
						}
						mGameWebView.lostHearbeatNum++;
						mGameWebView.heartbeatGame();
					}
				});
			}
		}, 1000, 3000);
	}

	private void stopHeartbeat() {
		if (null == mTimer) {
			return;
		}

		mTimer.cancel();
		mTimer = null;
	}

	// 退出游戏,退出框
	public void exit() {

		// If the SDK provides its own exit flow, it is used; otherwise a local confirm dialog is
		// shown.
		if (MLGameUser.getInstance().isSupport("exit") ) {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					MLGameUser.getInstance().exit();
				}
			});
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("退出框");
			dialog.setMessage("退出确认");
			dialog.setCancelable(true);
			// The button labelled 取消 only closes the dialog; the neutral 确定 button quits.
			dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			dialog.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					// finish alone would leave the process running; System.exit(0) ends it.
					System.exit(0);
				}
			});
			dialog.show();
		}
	}


	protected void hideBottomUIMenu() {
		// SYSTEM_UI_FLAG_IMMERSIVE_STICKY needs API 19, so older versions fall back to
		// LOW_PROFILE.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    //隐藏底部导航栏
					| View.SYSTEM_UI_FLAG_FULLSCREEN         // 隐藏状态栏
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			decorView.setSystemUiVisibility(uiOptions);
		} else {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION//隐藏虚拟按键
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY    // 沉浸式模式
					| View.SYSTEM_UI_FLAG_FULLSCREEN         // 隐藏状态栏
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MLGameSDK", "message:onActivityResult==================");
		MLGameSDK.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Log.d("MLGameSDK", "OnBackPressed.");
		MLGameSDK.getInstance().onBackPressed();
		exit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("MLGameSDK", "onConfigurationChanged==================" + newConfig.orientation);
		MLGameSDK.getInstance().onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		hideBottomUIMenu();

		getWindow().getDecorView().setKeepScreenOn(true); // 保持屏幕常亮

		// The WebView is created before the SDK listener because listener callbacks use
		// mGameWebView without a null check.
		createWebView();

		// 创建SDK
		createSDK();
	}

	@Override
	protected void onDestroy() {
		Log.d("MLGameSDK", "onDestroy==================");
		MLGameSDK.getInstance().onDestroy();
		// The WebView is torn down after the SDK's onDestroy, and the heartbeat timer is stopped
		// after that.
		if (null != mGameWebView) {
			mGameWebView.onDestroy();
			mGameWebView = null;
		}

		// 关闭心跳
		stopHeartbeat();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the exit flow and does not pass through to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//点击手机返回键
			exit();
			return false;

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onNewIntent(Intent intent){
		Log.d("MLGameSDK", "onNewIntent==================");
		MLGameSDK.getInstance().onNewIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		Log.d("MLGameSDK", "onPause==================");
		MLGameSDK.getInstance().onPause();

		//暂停Webview
		if (null != mGameWebView) {
			mGameWebView.onPause();
		}

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only grantResults[0], which is READ_PHONE_STATE in createSDK's request, decides the
		// outcome: granted initializes the SDK; denied or empty results open the exit flow.
		MLGameSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

		//判断权限是否被授权
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			//执行需要授权的操作
			MLGameSDK.getInstance().init(this);
			MLGameSDK.getInstance().onCreate();
		} else {
			exit();
		}
	}

	@Override
	public void onRestart() {
		Log.d("MLGameSDK", "onRestart==================");
		MLGameSDK.getInstance().onRestart();
		super.onRestart();
	}

	@Override
	public void onResume() {
		Log.d("MLGameSDK", "onResume==================");
		MLGameSDK.getInstance().onResume();

		//恢复Webview
		if (null != mGameWebView) {
			mGameWebView.onResume();
		}

		//需要恢复全屏模式
		hideBottomUIMenu();
		// The full-screen flags are applied again on each resume.
		super.onResume();
	}

	@Override
	public void onStart() {
		Log.d("MLGameSDK", "onStart==================");
		MLGameSDK.getInstance().onStart();
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.d("MLGameSDK", "onStop==================");
		MLGameSDK.getInstance().onStop();
		super.onStop();
	}


}
