/*
 * Stand-in for the cocos2d-x engine's helper (the engine is not part of this repo): the cache
 * directory is the activity's own cache directory.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	private static Activity activity;

	static void init(Activity a) {
		activity = a;
	}

	public static String getCocos2dxCacheDirectory() {
		return activity.getCacheDir().getAbsolutePath();
	}
}
