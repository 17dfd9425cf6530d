/*
 * Runs the game activity. onCreate stores the activity and a Handler in statics, which the helper
 * singletons read, so neither is set before onCreate. Resume and pause flip the active flag, save
 * MineForeground and forward to the Noah wrapper. Activity results go to the purchase controller
 * first, and back-key presses go to the in-game browser first. Noah SDK callbacks are relayed to
 * the wrapper, and sendToPnote registers for push and posts the id on its own thread.
 */
package com.calvotor.bravemine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.calvotor.pnote.PnoteUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.noahapps.sdk.l;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The helper singletons reach it through getInstance and post their UI work
 * through getHandler.
 */
public class Mine extends Cocos2dxActivity implements l.ConnectListener, l.GUIDListener {
	/**
	 * Null until onCreate, so any caller of getInstance before the activity is created gets null.
	 */
	private static Mine instance;
	private static Handler handler;
	/** True between onResume and onPause. */
	private boolean active;

	public static Mine getInstance() {
		return instance;
	}

	public static Handler getHandler() {
		return handler;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Created on the thread running onCreate, the main thread, so work posted through
		// getHandler runs on the UI thread; MineTest checks that its looper is the main looper.
		handler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		// LocalNotificationReceiver shows local notifications only while MineForeground is not 1
		MineAndroidUtil.saveNotificationJni("MineForeground", true);
		MineNoahWrapper.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		MineAndroidUtil.saveNotificationJni("MineForeground", false);
		MineNoahWrapper.getInstance().onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 購入結果は要求コード1001で返る
		if (!MinePurchaseController.getInstance().onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// WebViewが戻れる場合は戻るキーを消費する
		if (keyCode == KeyEvent.KEYCODE_BACK && MineAndroidBrowser.getInstance().goBackWebView()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onConnect(int retCode) {
		MineNoahWrapper.getInstance().onConnect(retCode);
	}

	public void onGUID(int retCode) {
		MineNoahWrapper.getInstance().onGUID(retCode);
	}

	/**
	 * Registers with GCM and posts the registration id, mode and isAffterCourse to the Pnote
	 * server named by R.string.pnote_url, on a background thread.
	 */
	public void sendToPnote(final int mode, final boolean isAffterCourse) {
		// Registering and the HTTP exchange block, so they run on a new thread; the application
		// context is read here and captured for that thread.
		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(PnoteUtil.getSenderId());
					// Only the id is URL-encoded, since an int and a boolean need no escaping;
					// with mode 1 and true the body is "regid=<id>&mode=1&isAffterCourse=true", as
					// PushTest expects.
					String body = "regid=" + URLEncoder.encode(regId, "UTF-8") + "&mode=" + mode + "&isAffterCourse=" + isAffterCourse;
					HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.pnote_url)).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// Reading the response code completes the exchange; the code is only logged,
					// and nothing is returned to the caller.
					Log.d("Pnote", "sendToPnote response: " + conn.getResponseCode());
					conn.disconnect();
				} catch (IOException e) {
					// A failure in registering or in the connection ends the thread here, and only
					// the log records it.
					Log.e("Pnote", e.getMessage(), e);
				}
			}
		}).start();
	}
}
