/*
 * Stand-in for the native engine's side of the JNI calls (the C++ engine is not in this repo).
 * Robolectric shadows, listed in shadows= of robolectric.properties, take the place of the app's
 * native methods; no library is loaded. Every call is recorded, in order, in CALLS as
 * "Class.method(arg, ...)". The answers follow plain rules:
 * - isSoundUrlJni: the URL starts with SOUND_PREFIX (http://localhost/snd/);
 * - isCommandUrlJni: the URL has the COMMAND_SCHEME (mine:);
 * - getJavaScriptJni: SCRIPT, a short script;
 * - playSoundJni: true;
 * - isAmazonKindleJni: Build.MANUFACTURER is Amazon.
 */
package org.cocos2dx.lib;

import android.os.Build;

import com.calvotor.bravemine.AmazonIAPListener;
import com.calvotor.bravemine.MineAmazonIAPController;
import com.calvotor.bravemine.MineAndroidUtil;
import com.calvotor.bravemine.MineNoahWrapper;
import com.calvotor.bravemine.MinePurchaseController;
import com.calvotor.bravemine.MineWebViewJni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class EngineNatives {
	public static final String SOUND_PREFIX = "http://localhost/snd/";
	public static final String COMMAND_SCHEME = "mine:";
	public static final String SCRIPT = "document.body.style.backgroundColor='transparent';";
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			call.append(i == 0 ? "" : ", ").append(args[i]);
		}
		CALLS.add(call.append(')').toString());
	}

	@Implements(MineWebViewJni.class)
	public static class WebView {
		@Implementation
		protected String getJavaScriptJni() {
			record("MineWebViewJni.getJavaScriptJni");
			return SCRIPT;
		}

		@Implementation
		protected boolean isCommandUrlJni(String url) {
			record("MineWebViewJni.isCommandUrlJni", url);
			return url != null && url.startsWith(COMMAND_SCHEME);
		}

		@Implementation
		protected void execUrlJni(String url, boolean enable) {
			record("MineWebViewJni.execUrlJni", url, enable);
		}

		@Implementation
		protected boolean isSoundUrlJni(String url) {
			record("MineWebViewJni.isSoundUrlJni", url);
			return url != null && url.startsWith(SOUND_PREFIX);
		}

		@Implementation
		protected boolean playSoundJni(String url) {
			record("MineWebViewJni.playSoundJni", url);
			return true;
		}

		@Implementation
		protected void setTitleText(String title) {
			record("MineWebViewJni.setTitleText", title);
		}
	}

	@Implements(MinePurchaseController.class)
	public static class Purchase {
		@Implementation
		protected void onApplePurchaseCompleteJni(String purchaseData, String signature, String productId) {
			record("MinePurchaseController.onApplePurchaseCompleteJni", purchaseData, signature, productId);
		}

		@Implementation
		protected void addItemInfoJni(int num, int price, String priceStr, String title, String description, String productId) {
			record("MinePurchaseController.addItemInfoJni", num, price, priceStr, title, description, productId);
		}

		@Implementation
		protected void onAppPurchaseFailedJni(String errorMsg) {
			record("MinePurchaseController.onAppPurchaseFailedJni", errorMsg);
		}

		@Implementation
		protected void setFoxSendLtvJni(String productId) {
			record("MinePurchaseController.setFoxSendLtvJni", productId);
		}
	}

	@Implements(AmazonIAPListener.class)
	public static class AmazonListener {
		@Implementation
		protected void onApplePurchaseCompleteJni(String json, String signature, String productId) {
			record("AmazonIAPListener.onApplePurchaseCompleteJni", json, signature, productId);
		}

		@Implementation
		protected void onAppPurchaseFailedJni(String msg) {
			record("AmazonIAPListener.onAppPurchaseFailedJni", msg);
		}
	}

	@Implements(MineAmazonIAPController.class)
	public static class AmazonController {
		@Implementation
		protected void addItemInfoJni(int num, int price, String priceStr, String title, String description, String productId) {
			record("MineAmazonIAPController.addItemInfoJni", num, price, priceStr, title, description, productId);
		}
	}

	@Implements(MineAndroidUtil.class)
	public static class AndroidUtil {
		@Implementation
		protected boolean isAmazonKindleJni() {
			record("MineAndroidUtil.isAmazonKindleJni");
			return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
		}
	}

	@Implements(MineNoahWrapper.class)
	public static class Noah {
		@Implementation
		protected void setNoahIdToNative(String id) {
			record("MineNoahWrapper.setNoahIdToNative", id);
		}
	}
}
