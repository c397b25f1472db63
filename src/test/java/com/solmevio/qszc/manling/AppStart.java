/*
 * Starts the app inside Robolectric the way a launcher would. It grants both permissions, builds
 * the activity the manifest names as launcher, and drains the main looper. It then prints the
 * WebView's loaded URL and every toast and dialog shown.
 */
package com.solmevio.qszc.manling;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * 启动App：在Robolectric（这里的宿主）中按清单的启动Activity运行，打印屏幕上的内容。
 * 不在默认测试中：mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// 用户在权限请求中同意
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The launch intent comes from the manifest, so the activity class is loaded by name
		// rather than fixed here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs work posted to the main thread during setup, so the toasts and dialogs it shows
		// exist before they are printed.
		shadowOf(Looper.getMainLooper()).idle();

		WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.root_layout)).getChildAt(0);
		System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
		for (Toast toast : shadowOf(app).getShownToasts()) {
			// The toast's text is read from the shadow's text field by reflection.
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The cast throws ClassCastException if any shown dialog is not an AlertDialog.
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
		}
	}
}
