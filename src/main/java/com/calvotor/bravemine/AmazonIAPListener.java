/*
 * Receives Amazon in-app purchasing callbacks, keeps the product catalogue from the last
 * successful product data response, and hands purchase results to the native engine. A successful
 * purchase goes to onApplePurchaseCompleteJni as a JSON string, and so does each receipt from
 * purchase updates. Any other purchase status shows a dialog and then calls
 * onAppPurchaseFailedJni. The getProductDetail methods read the cached catalogue through
 * findProduct. startProductResGet and isProductResGet share a request flag that
 * onProductDataResponse clears. setActivity must be called before a purchase can fail, because the
 * dialog is built on that activity.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテム購入を受け取るクラス
 */
public class AmazonIAPListener implements PurchasingListener
{
	/** 初期化済み */
	private final boolean initialized;

    /** アクティビティ */
    private Activity activity;

    /** AmazonユーザID */
    private String userId;
    /** マーケットプレース情報 */
    private String marketplace;

    /** アイテム情報を保持 */
    Map<String, Product> productData;
    /** 情報取得済みフラグ */
    private boolean productDataLoaded;
    /** アイテム情報要求済み/未要求フラグ */
    private boolean productResRequested;

    /**
     * Starts with no activity, no user data and no catalogue, so every product getter returns its
     * empty value until a product data response succeeds.
     */
    public AmazonIAPListener()
    {
        initialized = true;

        activity = null;
        userId = null;
        marketplace = null;
        productData = null;
        productDataLoaded = false;
        productResRequested = false;
    }

    /**
     * Returns null before any successful product data response, while productData is still null,
     * and also for a SKU missing from the map. Callers turn that null into an empty string or a
     * null result.
     */
    private Product findProduct(String sku)
    {
    	Product product = null;
    	if(productDataLoaded)
    	{
            product = this.productData.get(sku);
    	}
		return product;
    }

    /** アプリ内購入が失敗/中止時の処理 */
    private void notifyPurchaseCancelled()
    {
		log("FailedPurchase");
		onAppPurchaseFailedJni("Cancelled.");
    }

    /** アプリ内購入時にエラーや成功コードに応じた表示やエラー処理 */
    private void showPurchaseStatus(PurchaseResponse.RequestStatus status)
    {
        // Maps each purchase status to a Japanese user message. The empty default remains only for
        // a status not listed here, and then no dialog appears.
        String msg = "";
        switch(status)
        {
          case FAILED:
              msg = "購入をキャンセルしました。";
              break;
          case INVALID_SKU:
              msg = "購入できませんでした。";
              break;
          case ALREADY_PURCHASED:
              msg = "すでにそのアイテムは所持しています。";
              break;
          case NOT_SUPPORTED:
              msg = "この端末はサポートされていません。";
              break;
          case SUCCESSFUL:
              msg = "購入しました。";
              break;
        }

        if(msg.length() != 0) showDialog(msg);
    }

    /** メッセージダイアログ生成 */
    private void showDialog(final String msg)
    {
        // The builder is made on the calling thread, while show is posted to Mine's handler and
        // runs on that handler's thread. activity must already be set at this point.
        final AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(msg);
        dlg.setPositiveButton("OK", null);

    	Handler handler = Mine.getHandler();
        handler.post(new Runnable()
        {
            public void run()
            {
                dlg.show();
            }
        });
    }

    /** ログ */
    private void log(String message)
    {
        // Writes only when the Mine instance exists and reports debug mode. The null check keeps
        // callbacks that arrive early from failing.
        if((Mine.getInstance() != null) && Mine.getInstance().isDebug())
        {
	        Log.d("Amazon Listener", "[AmazonIAPListener] " + message);
        }
    }

    /** 商品詳細の取得要求中かどうか */
    public boolean isProductResGet()
    {
        // True from startProductResGet until the next onProductDataResponse, whatever status that
        // response has.
        return productResRequested;
    }

    /** 取得したアイテム詳細を取得 */
    public String getProductDetail_Desc(String sku)
    {
        // Returns an empty string when the catalogue is not loaded or the SKU is unknown. The
        // title, SKU and icon URL getters behave the same way.
        String ret = "";
        Product product = findProduct(sku);
        if(product != null) ret = product.getDescription();
        return ret;
    }

    /** 取得したアイテム詳細を取得 */
    public String getProductDetail_IconUrl(String sku)
    {
        String ret = "";
        Product product = findProduct(sku);
        if(product != null) ret = product.getSmallIconUrl();
        return ret;
    }

    /** 取得したアイテム詳細を取得 */
    public Price getProductDetail_Price(String sku)
    {
        // Returns null rather than an empty string when no product is found. The type getter does
        // the same.
        Price ret = null;
        Product product = findProduct(sku);
        if(product != null) ret = product.getPrice();
        return ret;
    }

    /** 取得したアイテム詳細を取得 */
    public String getProductDetail_Sku(String sku)
    {
        String ret = "";
        Product product = findProduct(sku);
        if(product != null) ret = product.getSku();
        return ret;
    }

    /** 取得したアイテム詳細を取得 */
    public String getProductDetail_Title(String sku)
    {
        String ret = "";
        Product product = findProduct(sku);
        if(product != null) ret = product.getTitle();
        return ret;
    }

    /** 取得したアイテム詳細を取得 */
    public ProductType getProductDetail_Type(String sku)
    {
        ProductType ret = null;
        Product product = findProduct(sku);
        if(product != null) ret = product.getProductType();
        return ret;
    }

    /**
     * Implemented in native code. Every call in this class passes the purchase or receipt JSON,
     * with the signature and product id as empty strings.
     */
    public native void onApplePurchaseCompleteJni(String json, String signature, String productId);
    /** アプリ内購入からの返答を受け取りエンジンに通知する */
    public native void onAppPurchaseFailedJni(String msg);

    /** アクティビティ情報設定 */
    public void setActivity(Activity in)
    {
        // Must be called before showDialog runs, because the AlertDialog builder takes this
        // activity.
        activity = in;
    }

    /** 商品詳細の取得要求フラグを立てる */
    public void startProductResGet()
    {
        // Only raises the flag that isProductResGet reads. onProductDataResponse lowers it again.
        productResRequested = true;
    }

    /** 商品詳細取得を受け取る */
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse)
    {
    	log("onProductDataResponse");

        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();

        if(status == ProductDataResponse.RequestStatus.SUCCESSFUL)
        {
            final Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();

            // Amazonに登録されていないSKUにアクセスしようとしたことを教える
            for(String sku : unavailableSkus) log("onProductDataResponse : Unavailable SKU: " + sku);

            // Each successful response replaces the whole map. A product that appeared in an
            // earlier response but is missing from this one can no longer be found.
            productData = productDataResponse.getProductData();
            productDataLoaded = true;

            // Runs only after productData and the loaded flag are set, so the controller can read
            // details at once. It receives an empty string on every call.
            MineAmazonIAPController.getInstance().productDataReceived("");
        }
        else if(status == ProductDataResponse.RequestStatus.FAILED)
        {
        	log("onProductDataResponse : status = FAILED");
        }
        else
        {
        	log("onProductDataResponse : status = INVALID");
        }

        Log.e("TEST", "*");

        // Cleared for success, failure and any other status alike, so a caller polling
        // isProductResGet is not left waiting after a failed request.
        productResRequested = false;
    }

    /** アイテム購入のレスポンス */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
    {
    	log("onPurchaseResponse");

        PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();

        switch(status)
        {
          case SUCCESSFUL:
          	try
          	{
	            // The whole response is serialised, receipt included. If a JSONException is
	            // thrown, it is only logged and the engine is not called.
	            JSONObject jobj = purchaseResponse.toJSON();
	            log("onPurchaseResponse : " + jobj.toString());

	            onApplePurchaseCompleteJni(jobj.toString(), "", "");
          	}
          	catch(JSONException jse)
          	{
          		log("JSON ERROR.");
          		jse.printStackTrace();
          	}
            break;
          case FAILED:
             log("onPurchaseResponse | FAILED");
             break;
          case ALREADY_PURCHASED:
             log("onPurchaseResponse | ALREADY_PURCHASED");
             break;
          case INVALID_SKU:
              log("onPurchaseResponse | INVALID_SKU");
              break;
          case NOT_SUPPORTED:
              log("onPurchaseResponse | NOT_SUPPORTED");
              break;
        }

        // Every status other than SUCCESSFUL, including ALREADY_PURCHASED, first shows the
        // matching dialog and then reports the failure to the engine.
        if(status != PurchaseResponse.RequestStatus.SUCCESSFUL)
        {
            showPurchaseStatus(status);
            notifyPurchaseCancelled();
        }
    }

    /** 購入履歴の更新レスポンス */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
    	log("onPurchaseUpdatesResponse");

        switch(purchaseUpdatesResponse.getRequestStatus())
        {
          case SUCCESSFUL:
          {
              log("onPurchaseUpdatesResponse: SUCCESSFUL");
              final List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
              // Each receipt goes through the same native call as a new purchase, so the engine
              // handles restored and fresh purchases on one path.
              for(final Receipt receipt : receipts)
              {
            	  JSONObject json = receipt.toJSON();
            	  log("*** JSON:" + json.toString());
            	  onApplePurchaseCompleteJni(json.toString(), "", "");
              }

              // Ask again if more information is available.
              if(purchaseUpdatesResponse.hasMore())
              {
                  // Passing false asks only for updates after the last page returned. The next
                  // page arrives as another call to this method, and this repeats until hasMore is
                  // false.
                  PurchasingService.getPurchaseUpdates(false);
              }
              break;
          }
          case FAILED:
              log("onPurchaseUpdatesResonse: FAILED");
              break;
          case NOT_SUPPORTED:
              log("onPurchaseUpdatesResonse: NOT_SUPPORTED");
              break;
        }
    }

    /** ユーザ情報確認時のレスポンス */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse)
    {
    	log("onUserDataResponse");

        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        switch(status)
        {
          case SUCCESSFUL:
        	  // Stored only on success. On failure the previous values stay, and they are null at
        	  // first.
        	  userId      = userDataResponse.getUserData().getUserId();
              marketplace = userDataResponse.getUserData().getMarketplace();
              break;
          case FAILED:
          case NOT_SUPPORTED:
        	  log("onUserDataResponse status failed.");
              break;
        }
    }
}
