/*
 * Wraps the static calls on class l behind one lazily created object, reached through the static
 * *Jni entry points and the activity returned by Mine.getInstance(). Connect, banner and offer
 * work is posted to the activity's UI thread, and the on* callback methods update the shared flags
 * connected, guidSet, bannerRequested and retryCount. A banner is shown only after onConnect
 * receives 900. A showBanner call made earlier only records the request, and onConnect displays
 * the banner later unless hideBanner cleared it. Offers count as available only after onGUID has
 * recorded a 900 in the current session.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import jp.noahapps.sdk.l;

/**
 * Only one instance exists, made by getInstance, and building it needs Mine.getInstance() to
 * already return the activity.
 */
public class MineNoahWrapper {
	private static MineNoahWrapper instance;
	Activity  activity;
	LinearLayout bannerLayout;
	/**
	 * Records a show request made before connecting, so onConnect can display the banner later.
	 * hideBanner clears it.
	 */
	boolean bannerRequested;
	/**
	 * Decimal text of the last nonzero guid given to connect or the last positive guid given to
	 * sendGuid; it stays null until then, and onConnect sends it only when it is non-null and
	 * non-empty.
	 */
	String guid;
	/**
	 * Set only by onGUID on code 900 and cleared by every connect and onResume; while false,
	 * isOfferAvailable returns false without calling l.
	 */
	boolean guidSet;
	boolean connected;
	/**
	 * One counter serves both the connect retry in onConnect and the setGUID retry in onGUID, so
	 * failures of both kinds draw on the same limit of 3.
	 */
	int  retryCount;

	private MineNoahWrapper() {
		activity = Mine.getInstance();
    	// Gives the field a value at once; the posted runnable replaces it with the layout that is
    	// actually attached to the screen.
    	bannerLayout  = new LinearLayout(activity);
    	 activity.runOnUiThread(new Runnable() {
        	public void run() {	// バナー用のレイアウトを、Screenの上に貼り付け
        		RelativeLayout parent = new RelativeLayout(activity);
        		// The transparent full-screen parent is added over the activity's existing
        		// content, so the banner sits on top of it.
        		activity.addContentView(parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        		parent.setBackgroundColor(Color.TRANSPARENT);
        		FrameLayout.LayoutParams bannerLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
        		bannerLayout  = new LinearLayout(activity);
        		parent.addView(bannerLayout, bannerLayoutParam);
        	}
    	});

	}
	//応答のログを出します
	private void log(String txt){
		if (Mine.getInstance().isDebug()){
			Log.d("NoahWrapper", "[Noah] "+txt);
		}
	}

	//noahに接続します
	private void connect( final int guid){
		// A guid of 0 keeps the previously stored string, while any other value, negatives
		// included, replaces it; the connection result is handled later in onConnect.
		log("connect...");
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// These resets make showBanner wait for the next 900 in onConnect and make
				// isOfferAvailable false until onGUID succeeds again.
				retryCount=0;
				connected = false;
				guidSet = false;
				if ( guid != 0 ){
					MineNoahWrapper.this.guid = String.valueOf(guid);
				}
				log("[API] setDebugMode :false");
				l.setDebugMode( false );
				log("[API] connect APP_ID_PLACEHOLDER, APP_KEY_PLACEHOLDER, 0, OFFER_ID_PLACEHOLDER");
				l.connect( activity, "APP_ID_PLACEHOLDER", "APP_KEY_PLACEHOLDER", 0, "OFFER_ID_PLACEHOLDER" );
			}
		});
	}

	//オファーが利用できるかどうかを投げます
	private boolean isOfferAvailable(){
		log("isAvailableOffer()");
		log("[API] getOfferFlag");
		// Because of the short-circuit, l.getOfferFlag is not called at all when guidSet is false.
		if ( guidSet && l.getOfferFlag() ) {
			return true;
		}
		else
		{	
			return false;
		}
	}
	/**
	 * Each static entry point goes through getInstance, so whichever one runs first also builds
	 * the banner layout.
	 */
	public static void showBannerJni() {
		getInstance().showBanner();
	}
	public static void hideBannerJni() {
		getInstance().hideBanner();
	}
	public static void sendGUIDJni( int guid) {
		getInstance().sendGuid(guid);
	}
	public static boolean isAvailableOfferJni() {
		return getInstance().isOfferAvailable();
	}
	public static void showOfferJni() {
		getInstance().showOffer();
	}
	public static void hideOfferJni() {
		getInstance().hideOffer();
	}
	public static void connectJni(int guid) {
		MineNoahWrapper.getInstance().connect(guid);
	}
	private void showBanner(){
		log("showBanner()");
        // The request is always recorded; when not yet connected, onConnect shows the banner after
        // its 900 code, unless hideBanner clears the request first.
        bannerRequested = true;
        if (connected) {
        	showBannerCore();
        }
	}

    // バナーを表示する
	private void showBannerCore() {
		 activity.runOnUiThread(new Runnable() {
	        	public void run() {
	        		log("showBannerCore()");
	        		// If a view with id 100 is already inside bannerLayout, repeated show requests
	        		// don't fetch another banner.
	        		if (!isBannerVisible()) {
	        			
	        			// エフェクトをかける
	        			log("[API] setBannerEffect");
	        			l.setBannerEffect(400);
	        			
	        			// バナービューを受け取る
	        			int bannerType = getBannerType();
	        			log("[API] getBanner " + bannerType);
	        			View bannerView = l.getBanner(bannerType);
	        			if ( bannerView != null )
	        			{
	        				// A banner already parented by bannerLayout is left alone; otherwise
	        				// old children are removed first, and the id 100 set below is what
	        				// isBannerVisible later looks for.
	        				if (bannerView.getParent() != bannerLayout ) {
        						// バナービューをレイアウトに貼り付ける
        						bannerLayout.removeAllViews();
        						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        						bannerView.setId(100);
        						bannerLayout.setLayoutParams(lp);
        						bannerLayout.addView(bannerView);
	        				}
	        			}
	        		}
	        	}});
	}
	
    // 表示するバナータイプを決める
	final int getBannerType() {
		// Large and extra-large screens pass 101 to l.getBanner, all others pass 100.
		return isLargeScreen() ? 101 : 100;
	}
	
   /**
    * The first call creates the wrapper, and every later call returns that same object.
    */
   public static MineNoahWrapper getInstance() {
        if (MineNoahWrapper.instance == null) {
            MineNoahWrapper.instance = new MineNoahWrapper();
        }

        return MineNoahWrapper.instance;
    }

    // ラージスクリーンかどうか判定
	private boolean isLargeScreen() {
		Configuration config = activity.getResources().getConfiguration();
		// screenLayout exists from API level 4. The mask keeps the size bits, and large and extra
		// large count.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	// バナーが表示されているかチェック
	final boolean isBannerVisible() {
		log("isVisibleBanner()");
		boolean ret = false;
		// Searches only within bannerLayout, so it finds the banner only after showBannerCore has
		// given it id 100 and added it.
		View bannerView = bannerLayout.findViewById(100);
		if ( bannerView != null) {
			ret = true;
		}
		return ret;
	}

    private void hideBanner() {
		log("hideBanner()");
        activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
                	// Clearing the request stops a later onConnect from showing the banner;
                	// l.closeBanner is called only when a banner is in the layout.
                	bannerRequested = false;
                    if (isBannerVisible()) {
                        log("[API] closeBanner");
                    	l.closeBanner();
                    }
                }
            });
	}

    private void showOffer() {
		log("showOffer()");
		activity.runOnUiThread( new Runnable()
            {
                public void run()
                {
        			// guid is the stored string, which is still null if neither connect nor
        			// sendGuid has stored one; when the intent is null, nothing is shown.
        			log("[API] getOfferIntent "+ guid + ", 4");
    				Intent intent = l.getOfferIntent( guid, 4 );
    				if (intent != null) {
    					// オファーwallを表示
    					activity.startActivity(intent);
    				}
           }});
	}

    private void hideOffer() {
		// Only logs; no offer state is changed.
		log("hideOffer()");
	}

    private void sendGuid(final int guid) {
		log("sendGUID "+guid);
    	// Zero and negative guids are ignored; a positive one is stored and passed straight to
    	// l.setGUID on the calling thread.
    	if ( guid > 0)
        {
	    	this.guid = String.valueOf(guid);
			log("[API] setGUID "+this.guid);
			l.setGUID(this.guid);
        }
    }

    /**
     * Implemented in native code; onConnect passes it the value of l.getNoahID after every 900.
     */
    private native void setNoahIdToNative( String id );

	public void onCommit(int retCode, String message) {
		log("onCommit()");

		// Each of the three codes only logs, and any other code logs nothing beyond the method
		// name.
		switch (retCode) {
		case 900:
			log("commit success!!");
			break;
		case 600:
			log("commit over.");
			break;
		case 901:
			log("commit failed...");
			break;
		}
	}

	public void on15minutes() {
		// This callback and the others that follow it which only log leave their arguments unused.
		log("on15minutes()");
	}

	public void onGetPoint(int point, int balance) {
		log("onGetPoint()");
	}

	public void onUsedPoint(int point, int balance) {
		log("onUsedPoint()");
	}

	public void onReview(int isApplied) {
		log("onReview()");
	}

	// connection to Noah server.
	public void onConnect(int retCode) {
		log("onConnect()");

		switch (retCode) {
		case 900:
			log("connect success!!");
	    	// Set before showing, so later showBanner calls display the banner immediately.
	    	connected = true;
			// The guid is sent here only when no setGUID success has been recorded since the last
			// reset and a guid string exists, so a guid given to connect before the link was up
			// reaches l once connected.
			if ( ! this.guidSet && this.guid != null && ! this.guid.equals("")){
				log("[API] setGUID "+ this.guid);
            	l.setGUID( this.guid );
            }
			log("[API] getNoahID");
			setNoahIdToNative( l.getNoahID() );
            if (bannerRequested) {
            	// This is the deferred display of a showBanner call made before the connection.
            	showBannerCore();
            }
            
			break;
		default:
			log("connect failed...");
			// Every code other than 900 retries with the same arguments as connect; with
			// retryCount at 0, 1 and 2 three more attempts are made, and the fourth failure stops
			// retrying and sets the count back to 0.
			if ( retryCount < 3)
            {
                retryCount++;
                log("[API] connetct APP_ID_PLACEHOLDER, APP_KEY_PLACEHOLDER, 0, OFFER_ID_PLACEHOLDER");
                l.connect( activity,  "APP_ID_PLACEHOLDER",  "APP_KEY_PLACEHOLDER", 0,  "OFFER_ID_PLACEHOLDER" );
            }
            else
            {
                retryCount=0;
            }

			break;
		}
	}

	public void onDelete(int isApplied) {
		log("onDelete()");
	}

	public void onGUID(int retCode) {
		log("onGUID()");

		switch (retCode) {
		case 900:
			log("setGUID success!!");
            // Only this line sets guidSet, which unlocks isOfferAvailable.
            this.guidSet = true;
			break;
		case 901:
			log("setGUID failed...");
			// A 901 is retried up to 3 times with the stored guid string; any other code only
			// logs.
			if ( retryCount < 3)
            {
                retryCount++;
                l.setGUID(guid);
            }
            else
            {
                retryCount=0;
            }
			break;
		default:
			log("setGUID failed. not connected.");
			break;
		}
	}

	public void onRewardView(int offerID, View view) {
		log("onRewardView()");
	}

	public void onPause() {
		log("onPause()");
		log("[API] onPause");
		// Forwards the pause to l; no local state changes.
		l.onPause();
	}
	public void onResume(){
		log("onResume()");
        // Resets the same state as connect and repeats its calls, but on the calling thread and
        // keeping the stored guid and bannerRequested, so a still-requested banner returns after
        // the next 900.
        retryCount = 0;
        connected = false;
        guidSet = false;
        log("[API] setDebugMode false");
        l.setDebugMode( false );
        log("[API] connect APP_ID_PLACEHOLDER, APP_KEY_PLACEHOLDER, 0, OFFER_ID_PLACEHOLDER");
        l.connect( activity,  "APP_ID_PLACEHOLDER",  "APP_KEY_PLACEHOLDER", 0,  "OFFER_ID_PLACEHOLDER" );
	}

	public void onPurchased(int isApplied, List purchaseList) {
		log("onPurchased()");
	}

	public void onBanner(int retCode) {
		log("onBanner()");

		// Banner result codes only produce log lines; no state changes here.
		switch (retCode) {
		case 800:
			log("banner failed. not connected.");
			break;
		case 900:
			log("banner success!!");
			break;
		case 901:
			log("banner failed...");
			break;
		case 902:
			log("banner touched.");
			break;
		case 903:
			log("banner close.");
			break;
		case 904:
			log("banner change.");
			break;
		default:
			break;
		}
	}

	public void onBannerView(int bannerSize, View view) {
		// Only logs; the size and view are not used.
		log("onBannerView()");
	}
}
