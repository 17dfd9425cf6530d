/*
 * Stand-in for the Noah ad SDK's entry class under its shrunk name "l" (an ad service, not rebuilt
 * here). It answers the activity given to connect, on the main thread, through the two listener
 * interfaces below: connect gives onConnect(900); setGUID gives onGUID(900) once connected and
 * onGUID(800), not connected, before. The banner is a plain placeholder view.
 */
package jp.noahapps.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.UUID;

public class l {
	public interface ConnectListener {
		void onConnect(int retCode);
	}

	public interface GUIDListener {
		void onGUID(int retCode);
	}

	private static Activity activity;
	private static boolean connected;
	private static TextView banner;
	private static String noahId;
	private static final Handler main = new Handler(Looper.getMainLooper());

	public static void setDebugMode(boolean debug) {
	}

	public static void connect(Activity a, String appId, String appKey, int mode, String offerId) {
		activity = a;
		main.post(new Runnable() {
			public void run() {
				connected = true;
				if (activity instanceof ConnectListener) {
					((ConnectListener) activity).onConnect(900);
				}
			}
		});
	}

	public static void setGUID(String guid) {
		main.post(new Runnable() {
			public void run() {
				if (activity instanceof GUIDListener) {
					((GUIDListener) activity).onGUID(connected ? 900 : 800);
				}
			}
		});
	}

	public static boolean getOfferFlag() {
		return connected;
	}

	public static void setBannerEffect(int effect) {
	}

	/** A placeholder banner: a solid blue bar with the word "Ad". */
	public static View getBanner(int type) {
		if (!connected) {
			return null;
		}
		banner = new TextView(activity);
		banner.setText("Ad");
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.rgb(30, 90, 200));
		banner.setGravity(Gravity.CENTER);
		banner.setMinimumWidth(type == 101 ? 728 : 320);
		banner.setMinimumHeight(type == 101 ? 90 : 50);
		return banner;
	}

	public static void closeBanner() {
		if (banner != null && banner.getParent() != null) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
	}

	public static Intent getOfferIntent(String guid, int type) {
		if (!connected) {
			return null;
		}
		return new Intent("jp.noahapps.sdk.OFFER").putExtra("guid", guid).putExtra("type", type);
	}

	public static String getNoahID() {
		if (noahId == null) {
			noahId = UUID.randomUUID().toString();
		}
		return noahId;
	}

	public static void onPause() {
		connected = false;
	}
}
