/*
 * Shows a small spinning progress indicator over the Mine activity, driven from native code
 * through the static Jni methods. A lazily created singleton builds a FrameLayout that holds an
 * AbsoluteLayout that holds the ProgressBar, all of them hidden at first. Each later change of
 * visibility or position is posted to the UI thread. The shown flag changes at once on the calling
 * thread, so isShowJni can report the new state before the UI thread has applied it. The Mine
 * instance must exist before the first call.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.graphics.Color;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * インジケータコントローラ 表示操作はUIスレッドで処理する
 */
public class MiIndicatorController
{
	private static MiIndicatorController instance;

    FrameLayout     frameLayout;
    AbsoluteLayout  absoluteLayout;
    ProgressBar     progressBar;

    private boolean shown;
    Activity        activity;

    private MiIndicatorController()
    {
        frameLayout    = null;
        absoluteLayout = null;
        // The activity is fixed when the controller is first built. A later Mine instance is not
        // picked up.
        activity       = Mine.getInstance();
        
        initViews();
    }

    private void initViews()
    {
    	log("init()");
        
    	shown = false;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null checks stop views from being added twice if this runs again. Each child
				// is added to the layout created just above it.
				if(frameLayout == null)
		        {
					frameLayout = new FrameLayout(activity);
					activity.addContentView(frameLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					frameLayout.setBackgroundColor(Color.TRANSPARENT);
					frameLayout.setVisibility(View.GONE);
		        }
				
				if(absoluteLayout == null)
				{
					absoluteLayout = new AbsoluteLayout(activity);
					absoluteLayout.setVisibility(View.GONE);
					frameLayout.addView(absoluteLayout);
				}
				
				if(progressBar == null)
				{
			        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
			        progressBar.setIndeterminate(true);
			        progressBar.setVisibility(View.GONE);
			        absoluteLayout.addView(progressBar);
				}
			}
		});
    }

    /* 位置設定 */
    private void setPosition(float x, float y)
    {
    	log("setPos(" + x + ", " + y + ")");
        
        final float posX = x;
    	final float posY = y;
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		    	Display disp = wm.getDefaultDisplay();
		        // x and y are fractions of the display size. For example, x 0.5 and y 0.5 on a
		        // 1080 by 1920 display give 540 and 1920 × 0.5 × 0.99 = 950.4, which is cast to
		        // 950.
		        float realX = posX * disp.getWidth();
		        float realY = posY * disp.getHeight() * 0.99f;
		    	
		        // Skips the move if the posted view setup has not run yet.
		        if(frameLayout != null && absoluteLayout != null && progressBar != null)
		        {
		        	progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (int)realX, (int)realY));
		        }
			}
		});
    }

    /** ログ */
    private void log(String message)
    {
        if(Mine.getInstance().isDebug())
        {
        }
    }
    
    private void showIndicator()
    {
    	log("show()");
        shown = true;
        // runOnUiThread keeps the posting order, so this runs after the setup that initViews
        // queued.
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frameLayout.setVisibility(View.VISIBLE);
				absoluteLayout.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
    }

    private void hideIndicator()
    {
    	log("hide()");
        shown = false;
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				frameLayout.setVisibility(View.GONE);
				absoluteLayout.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		});
    }

    private boolean isShowing()
    {
    	log("isShow()");
        return shown;
    }

    //******
    // JNI
    //******
    public static synchronized MiIndicatorController getInstance()
    {
        // Creating the controller here also queues the view setup, so the first Jni call of any
        // kind builds the views.
        if(instance == null)
        {
        	instance = new MiIndicatorController();
        }
        return instance;
    }

    /**
     * Every Jni entry point synchronizes on the class, so calls from several native threads run
     * one at a time on the Java side.
     */
    public static synchronized void hideJni()
    {
        getInstance().hideIndicator();
    }

    public static synchronized boolean isShowJni()
    {
        return getInstance().isShowing();
    }

    public static synchronized void setPosJni(float x, float y)
    {
        getInstance().setPosition(x, y);
    }

    public static synchronized void showJni()
    {
        getInstance().showIndicator();
    }
}
