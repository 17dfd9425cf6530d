/*
 * WebViewClient that logs most callbacks through an empty log method, hides a progress bar when a
 * page finishes or fails, and hands URLs to MineWebViewJni. When each page finishes, a
 * native-supplied script is injected into it. When each page starts, the URL is checked for
 * commands on Mine's GL thread. shouldOverrideUrlLoading consumes sound and command URLs instead
 * of letting the WebView load them. The firstPage flag keeps the touch sound from playing on the
 * first page start.
 */
package com.calvotor.bravemine;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebViewClientExtend extends WebViewClient {
	private ProgressBar progressBar = null;
    private WebView webView = null;
    /**
     * Stays true only until the first onPageStarted; after that, every page start plays the touch
     * sound.
     */
    private boolean firstPage = true;
    
    public WebViewClientExtend(WebView view, ProgressBar progressBar) {
    
        this.webView = view;
        // progressBar may be null, and every use checks it; the stored webView, not the callback's
        // view, is the one that receives the script in onPageFinished.
        this.progressBar = progressBar;
    }
    private void log(String txt){
    	if (Mine.getInstance().isDebug()){
    	}
    }
	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		log("doUpdateVisitedHistory URL:"+url);
		super.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		log("onFormResubmission");
		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
        log("onPageFinished: "+url );
        // The script text is fetched from native code on every finished page and run in the page
        // through a javascript: URL.
        String js = new MineWebViewJni().getJavaScript();
        webView.loadUrl("javascript:"+js);
		if (progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
		// Gives the WebView focus once the page is ready.
		view.requestFocus(View.FOCUS_DOWN);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        log("onPageStarted: "+url);
		// Plays the sound on the GL thread for every navigation except the first.
		if ( ! firstPage ){
			Mine.getInstance().runOnGLThread(new Runnable()  {
	   			public void run() {
					MineWebViewJni.execSound("http://localhost/snd/91_se_system_touch");
	   			}
	   		});
		}
		firstPage = false;
		
		// When view is null, the bar is left unchanged.
		if (progressBar != null && view != null){
			// The bar copies the WebView's visibility.
			progressBar.setVisibility(view.getVisibility());
		}
       // Only the call is posted to the GL thread; its boolean result is discarded here.
       Mine.getInstance().runOnGLThread(new Runnable()  {
    	   			public void run() {
    		   			new MineWebViewJni().isCommandUrl(url);
    	   			}
       				});
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		log("onReceivedError: "+failingUrl);
		// A failed load hides the bar just as a finished page does.
		if (progressBar != null){
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		log("onReceivedHttpAuthRequest");
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
		log("onReceivedSslError");
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		log("onScaleChanged OLD:"+oldScale+" to "+newScale);
		super.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg,
			Message continueMsg) {
		log("onTooManyRedirects");
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		log("onUnhandledKeyEvent");
		super.onUnhandledKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		log("shouldOverrideKeyEvent");
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // Sound URLs are played and command URLs executed on the GL thread, and returning true
        // keeps the WebView from loading them; any other URL goes to the default handling. Both
        // checks run synchronously on the thread that delivers this callback, and only the actions
        // are posted.
        log("shouldOverrideUrlLoading: "+url);
        final MineWebViewJni jni = new MineWebViewJni();
        final boolean bSound = MineWebViewJni.isSoundUrl( url);
        log(" MineWebViewJni.isSoundUrl:"+ bSound);
        if ( bSound) {
        	Mine.getInstance().runOnGLThread(new Runnable()  {
    			public void run() {
    				MineWebViewJni.execSound(url);
    			}
    		});

        }else {
        if ( jni.isCommandUrl(url)){
    		Mine.getInstance().runOnGLThread(new Runnable()  {
    			public void run() {
	        		// Command URLs reached by navigation are always executed with false.
	        		jni.execUrl(url,false);
    			}
    		});
        }
        else
        {
       		return super.shouldOverrideUrlLoading(view, url);		
        }
        }
        return true;
	}

}
