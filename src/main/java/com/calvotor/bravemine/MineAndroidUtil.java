/*
 * Gives native code static entry points to Android services: opening URLs, copying to the
 * clipboard, reporting free cache space, the app version, the package name and a user-agent
 * string, saving flags, and exiting the app. Instance-level work goes through a lazily created
 * singleton that captures the Mine activity and the clipboard service when it is constructed.
 * Notification flags are stored as 1 or 0 in the SharedPreferences file named after the package,
 * which MineLocalNotification also reads.
 */
package com.calvotor.bravemine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MineAndroidUtil {

	private Activity activity;

	private static MineAndroidUtil instance;
	/**
	 * クリップボードの取得に利用するサービス
	 */
	private Object clipboardService;
	
	private MineAndroidUtil() {
		activity = Mine.getInstance();
		// Fetched once and cast to the legacy or the current ClipboardManager type, depending on
		// SDK level.
		clipboardService = Mine.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
	}

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it.
     */
    public static void openUrl(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Mine.getInstance().startActivity(intent);
    }
	
    /**
     * Multiplies the free block count by the block size. For example, 1000 blocks of 4096 bytes
     * gives 4,096,000. Returns 0 when StatFs rejects the path.
     */
    private long availableBytes(File file) {
		try {
			StatFs fs = new StatFs(file.getAbsolutePath());
			long blockSize = fs.getBlockSize();
			return fs.getAvailableBlocks() * blockSize;
		} catch (IllegalArgumentException e) {
		}
		return 0;
    }
    
	/**
	 * cacheDir is never null after construction, so the result is always the free space on the
	 * cache directory's filesystem.
	 */
	private long cacheUsableBytes() {
		String cachePath = Cocos2dxHelper.getCocos2dxCacheDirectory();
		File cacheDir = new File(cachePath);
		long ret = 0;
		if (cacheDir != null) {
			ret = availableBytes(cacheDir);
		}
		return ret;
	}

	/**
	 * Reports free storage under the cache directory, not RAM.
	 */
	private long usableMemory() {
		return cacheUsableBytes();
	}
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	private String appVersion() {
		PackageInfo info = null;
		try {
			info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			Log.e("ERROR","Version Error");
		}
		return info == null ? "" : info.versionName;
	}
	
	@SuppressLint("NewApi")
	private void copyText(String text) {
		// HoneycombでクリップボードのAPIが変更されたので、切り替え処理
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			copyToClipboard(text);
		}else{
			copyToClipboardLegacy(text);
		}
	}
	
    /**
     * Stores the boolean as 1 or 0, leaving -1 free as the "absent" marker MineLocalNotification
     * checks for. commit writes synchronously.
     */
    private void saveNotification(String key, boolean value){
    	SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	int intValue = value ? 1 : 0;
    	editor.putInt(key, intValue);
    	editor.commit();
    }

    public static void sendPnote(final int mode, final boolean isAffterCourse){
    	Mine.getInstance().sendToPnote(mode, isAffterCourse);
    }
    
	private native boolean isAmazonKindleJni();

    public static void copyTextJni(String text) {
		getInstance().copyText(text);
	}
	
	public static long getUsableMemoryJni() {
		return getInstance().usableMemory();
	}

	public static String getPackageName() {
		return Mine.getInstance().getPackageName();
	}
	
	/**
	 * Spaces are replaced after assembly. For example, model "Pixel 7" on SDK 33 gives
	 * "android_Pixel_7_SDK_33".
	 */
	public static String getUserAgent(){
		StringBuilder str = new StringBuilder(32);
		str.append("android_").append(android.os.Build.MODEL)
			.append("_SDK_").append(android.os.Build.VERSION.SDK_INT);
		return str.toString().replace(' ', '_');
	}

	
	public static MineAndroidUtil getInstance() {
		return instance == null ? instance = new MineAndroidUtil() : instance;
	}
	
	public static String getAppVersionJni(){
		return getInstance().appVersion();
	}
	
	public static void saveNotificationJni(String key, boolean value){
		getInstance().saveNotification(key, value);
	}

	public static void killOwnProcess() {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	public static void finishMineAppJni(){
		getInstance().finishApp();
	}

	/**
	 * Builds the dialog on the calling thread and shows it through Mine's handler. The positive
	 * button finishes the activity and then kills the process. The negative button only dismisses.
	 */
	private void finishApp(){
		final AlertDialog.Builder alert = new AlertDialog.Builder(Mine.getInstance());
		alert.setMessage("アプリケーションを終了します。");
		alert.setPositiveButton("終了", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Mine.getInstance().finish();
				MineAndroidUtil.killOwnProcess();
			}
			
		});
		alert.setNegativeButton("キャンセル", new OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		Handler handler = Mine.getHandler();
		handler.post(new Runnable() {
			public void run() {
				alert.show();
			}
		});
	}
	
    /**
     * Copies the text.
     * @param str2copy text to copy to clip board
     */
    @SuppressWarnings("deprecation")
    private void copyToClipboardLegacy(String str2copy) {
        // Used below Honeycomb, where the service is the android.text ClipboardManager.
        if (clipboardService != null) {
            // get the clipboard service
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) clipboardService;

            if (clipboard != null)
            {
                clipboard.setText(str2copy);
            }
        }
    }
    

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void copyToClipboard(String str2copy) {
        if (clipboardService != null) {
            // get the clipboard service
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) clipboardService;

            if (clipboard != null)
            {
            	// Stores the text as a plain-text clip labelled "Copied Text".
            	clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", str2copy));
            }
        }
    }

    public boolean isAmazonKindle(){
    	return isAmazonKindleJni();
    }
}
