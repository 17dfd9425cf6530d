/*
 * Manages one WebView overlaid on the Mine activity for native callers. Static synchronized entry
 * points reach a lazily created singleton, and its private methods post their work to the UI
 * thread with runOnUiThread. createView must run first. It builds the WebView, a spinner and a
 * static FrameLayout container, which is added to the activity's content once. updateUrl, reload
 * and setVisible skip their work while webView is null, and deleteViewJni clears both webView and
 * container, so the next createView attaches a fresh container. Back-navigation state is read on
 * the UI thread and handed to the waiting caller through a latch and the static canGoBack field.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MineAndroidBrowser {
	
	/**
	 * Created on first getInstance call. The constructor reads Mine.getInstance(), so the activity
	 * must already exist.
	 */
	private static MineAndroidBrowser instance;
	private boolean logEnabled = true;
	private Activity activity;
	WebView webView;
	/**
	 * Added to the activity by the first createWebView and shared by later calls. deleteWebView
	 * sets it to null, so the next create attaches a new one.
	 */
	static FrameLayout container;
	ProgressBar progressBar;
	/**
	 * Holds the last value of WebView.canGoBack read on the UI thread and starts true.
	 * canGoBackSync returns it unchanged when the read times out or webView is null.
	 */
	static boolean canGoBack;
	
	static{
		canGoBack = true;		
	}
	
	private MineAndroidBrowser(){
		activity = Mine.getInstance();
		webView = null;
		progressBar = null;
		container = null;
	}

    private void logValues(float fx, float fy, float fw, float fh,
                           float x, float y, float w, float h){

        Log.d("CheckValue", "fx = " + fx);
        Log.d("CheckValue", "fy = " + fy);
        Log.d("CheckValue", "fw = " + fw);
        Log.d("CheckValue", "fh = " + fh);
        Log.d("CheckValue", "x  = " + x);
        Log.d("CheckValue", "y  = " + y);
        Log.d("CheckValue", "w  = " + w);
        Log.d("CheckValue", "h  = " + h);
    }
    
    /**
     * The null check runs on the calling thread, before the load is posted to the UI thread.
     */
    private void updateUrl(String url){
		log("updateURL "+url);
        final String finalUrl = url;
        if(webView != null){
        	activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(finalUrl);
                }
            } );
        }
    }

    /**
     * Each call builds a new WebView, spinner and AbsoluteLayout inside the same container and
     * replaces the webView and progressBar references.
     */
    private void createWebView(final String url ,final int x, final int y,
                               final int width, final int height, final boolean visible){

        log("CreateWebView :"+url+", "+x+", "+y+", "+width+", "+height);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                log("CreateWebView.runOnUiThread.run");

                final Activity instance = Mine.getInstance() ;
                webView = new WebView(instance);
                webView.setVisibility(View.VISIBLE);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.setBackgroundColor(Color.TRANSPARENT);
                progressBar = new ProgressBar(webView.getContext(), null,
                        android.R.attr.progressBarStyle);

                progressBar.setIndeterminate(true);

                //container を作っていなかったら作る
                if(container == null){
                    container = new FrameLayout(instance);

                    instance.addContentView(container, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    container.setBackgroundColor(Color.TRANSPARENT);
                }

                // Places the WebView at pixel offset x,y with the given size. For example (0, 100,
                // 720, 1000) puts a 720x1000 view 100 px below the container's top.
                AbsoluteLayout layout = new AbsoluteLayout(instance);

                container.addView(layout, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                //レイアウトにwebViewを設定
                layout.addView(webView, new AbsoluteLayout.LayoutParams(width, height, x, y));
                // Added after the layout, so the FrameLayout draws the centred spinner above the
                // WebView.
                container.addView(progressBar, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

                //WebChromeClientを設定
                webView.setWebChromeClient(new WebChromeClient());

                webView.setWebViewClient(new WebViewClientExtend(webView, progressBar));

                //javascript有効化
                webView.getSettings().setJavaScriptEnabled(true);

                // In the visible case the spinner keeps its default visibility.
                if(visible){
                    //webViewの表示
                    webView.setVisibility(View.VISIBLE);
                }else{
                    //webViewの非表示
                    progressBar.setVisibility(View.INVISIBLE);
                    // When created hidden, the spinner is hidden too; setVisible later changes
                    // only the WebView.
                    webView.setVisibility(View.INVISIBLE);
                }

                //urlを読む
                final MineWebViewJni jni = new MineWebViewJni();
                // Command URLs are not loaded into the page. They are handed to jni.execUrl on the
                // GL thread instead.
                if(jni.isCommandUrl(url)) {
                    Mine.getInstance().runOnGLThread(new Runnable() {
                        public void run() {
                            jni.execUrl(url, false);
                        }
                    });
                } else {
    				webView.loadUrl(url);
                }
            }
        });
    }

	/**
	 * Sets the view's visibility, then tells the page through javascript:setWebViewVisible(1) or
	 * (0). setVisible is called on the UI thread here, where runOnUiThread runs at once, so
	 * visibility changes before the script is queued.
	 */
	private synchronized void evaluateVisible(final boolean visible){
		Mine.getInstance().runOnUiThread(new Runnable(){
			@Override
			public void run() {
			    StringBuilder str = new StringBuilder(32);
			    setVisible(visible);
                str.append("javascript:setWebViewVisible(");
                if(visible){
                    str.append(1);
                }else{
                    str.append(0);
                }
                str.append(");");
			    // A javascript: URL runs the call in the current page instead of navigating away.
			    if(webView != null){
			        webView.loadUrl(str.toString());
			    }
			}
		});
	}

	/**
	 * Checks only container for null before it uses webView.
	 */
	private void deleteWebView(){
        log("DeleteWebView");
        final Activity instance = Mine.getInstance();
        instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                log("DeleteWebView.runOnUiThread.run");
    			if(container != null){
    	            InputMethodManager lManager = (InputMethodManager)instance.getSystemService(Context.INPUT_METHOD_SERVICE);
    	            // Uses the WebView's window token to close the soft keyboard, so this must
    	            // happen while the view is still attached.
    	            lManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    	            webView.stopLoading();
    	            webView.setWebViewClient(null);
    	            webView.setWebChromeClient(null);
    	            webView.removeAllViews();
    	            webView = null;
    	            // Detaches the layout, the WebView and the spinner together.
    	            container.removeAllViews();
    				container = null;
    			}else{
    				log("DeleteWebView.runOnUiThread.run error.");
    			}
            }
        } );
	}
	
    /**
     * Logs only when the activity reports debug mode and logEnabled is set. The field starts true.
     */
    private void log(final String msg){
        if(Mine.getInstance().isDebug() && logEnabled){
            Log.d("WebView", "[Web Brows] " + msg);
        }        
    }

	/**
	 * Changes only the WebView. The spinner keeps whatever visibility it has.
	 */
	private void setVisible(final boolean visible){
        log("setWebViewVisible :"+visible);
        Mine.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
			    if(webView != null) {
			        if (visible) {
			            //webViewの表示
			            webView.setVisibility(View.VISIBLE);
			        } else {
			            //webViewの非表示
			            webView.setVisibility(View.INVISIBLE);
			        }
			    }
            }

        } );
	}
	
	/**
	 * Blocks for up to one second in canGoBackSync. It returns true as soon as goBack has been
	 * posted, before navigation happens.
	 */
	private boolean goBackUrl(){
		log("backURL");
		boolean ret = false;
		if(canGoBackSync() && webView != null){
			ret = true;
			activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	//戻る前のURLの情報をログ出力
                    logHistory();
                	log("backURL(before)::"+webView.getUrl());
                    webView.goBack();
                	//戻った後のURLの情報をログ出力
                    log("backURL(after)::"+webView.getUrl());
                }
            });
		}
		return ret;
	}

    /**
     * Dumps the eight values to the CheckValue tag, for debugging only.
     */
    public static synchronized void check(float fx, float fy, float fw, float fh, float x, float y, float w, float h){
    	getInstance().logValues(fx, fy, fw, fh, x, y, w, h);
    }

    /**
     * Static synchronized entry points lock on the class and serialize native callers, but the
     * UI-thread work they post runs later, outside that lock.
     */
    public static synchronized void createView(String url ,int x, int y, int width, int height, boolean visible){
    	getInstance().createWebView(url, x, y, width, height, visible);
    }

	/**
	 * WebViewを表示・非表示を切り替えるメソッド
	 * @param visible 画面表示の可否
	 */
    public static synchronized void setWebViewVisibleJni(boolean visible){
    	getInstance().evaluateVisible(visible);
    }

    public static synchronized boolean backURLJni(){
    	return getInstance().goBackUrl();
    }

    public static synchronized void updateURLJni(String url){
    	getInstance().updateUrl(url);
    }
    
    private void reload(){
    	log("reload");
    	if(webView != null){
	        activity.runOnUiThread(new Runnable() {

	            @Override
	            public void run() {
	                webView.reload();
	            }
	        } );
    	}
    }
    
    public static synchronized void reloadJni(){
    	getInstance().reload();
    }
    
    /**
     * Always reports no error.
     */
    private boolean isError(){
    	return false;
    }

    public static synchronized void deleteViewJni(){
        getInstance().deleteWebView();
    }

    /**
     * Posts the read to the UI thread and waits at most 1000 ms. On timeout or interrupt it
     * returns the previous canGoBack value. If it is called on the UI thread, runOnUiThread runs
     * the read at once and the latch is already released.
     */
    private boolean canGoBackSync(){
        final CountDownLatch lock = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(webView != null){
                	canGoBack = webView.canGoBack();
                }
                lock.countDown();
            }
        });
        try {
			lock.await(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}
        Log.d("WebView","[WebView] can go back : "+canGoBack);
        return canGoBack;
    }
    
    public static synchronized boolean isCanBackJni(){
    	return getInstance().canGoBackSync();
    }

    public static synchronized boolean isErrorJni(){
    	return getInstance().isError();
    }
    
    /**
     * Needs a non-null webView. Here it is called only from goBackUrl's UI-thread runnable.
     */
    final void logHistory(){
        WebBackForwardList history = webView.copyBackForwardList();
        int nSize = history.getSize();
        log("webHistory:currentIdx"+history.getCurrentIndex());
        for (int i = 0; i < nSize; i++) {
			log("webHistory "+i+"::"+history.getItemAtIndex(i).getOriginalUrl());
		}
    }
    
    /**
     * Creates the singleton on first use. The class lock makes creation happen once.
     */
    public static synchronized MineAndroidBrowser getInstance(){
    	if(instance == null){
    		instance = new MineAndroidBrowser();
    	}
    	return instance;
    }

	/**
	 * WebViewで戻る際のメソッド
	 * @return 戻る処理が実施された場合はtrue,そうでない場合はfalseを返す
	 */
	public boolean goBackWebView() {
		boolean ret = false;

		if(webView != null){
			if(webView.canGoBack()){
				webView.goBack();
				ret = true;
			}
		}

		return ret;
	}

}
