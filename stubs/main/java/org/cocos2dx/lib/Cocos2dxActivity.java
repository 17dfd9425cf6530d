/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not part of this repo). It gives Mine
 * its base class and runOnGLThread; one worker thread stands for the engine's renderer thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
	}

	/** Queues the Runnable on the stand-in renderer thread, in order. */
	public void runOnGLThread(Runnable runnable) {
		glThread.execute(runnable);
	}
}
