/*
 * Connects native game code to the in-app billing service. Static ...Jni entry points forward to
 * one lazily created instance, which binds the service, queries product details, starts purchase
 * flows, restores owned purchases and consumes them. Billing calls run on new threads and report
 * back through native callbacks, and dialogs are posted to a handler. These threads share several
 * pieces of state: the bound service reference, the request status that native code polls, the buy
 * flag that blocks overlapping purchases, and the list of purchases waiting to be consumed.
 * setupJni must run, and the service must connect, before queries, restores or purchases can do
 * anything.
 */
package com.calvotor.bravemine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePurchaseController {
	
	/**
	 * Created on the first getInstance call; there is no locking, so every later call returns this
	 * same object.
	 */
	private static MinePurchaseController sInstance = null;
	
	/**
	 * These mirror the billing API response codes. Code 2 has no constant, so such a response
	 * falls to the default branches below.
	 */
	public static final int  BILLING_RESPONSE_RESULT_OK						=  0;	// 成功
	public static final int  BILLING_RESPONSE_RESULT_USER_CANCELED			=  1;	// ユーザーのキャンセル
	public static final int  BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	=  3;	// 支払い処理が利用できない
	public static final int  BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE		=  4;	// 要求されたアイテムが購入できない
	public static final int  BILLING_RESPONSE_RESULT_DEVELOPER_ERROR		=  5;	// APIに無効な引数が渡された
	public static final int  BILLING_RESPONSE_RESULT_ERROR					=  6;	// Google Playでなにか内部エラーが起こった
	public static final int  BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED		=  7;	// アイテムをすでに所有している
	public static final int  BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED			=  8;	// 指定されたアイテムを所有していない
	
	/**
	 * Returned when a bundle or intent lacks RESPONSE_CODE. It matches no case, so a missing code
	 * is handled like an unknown error.
	 */
	public static final int DEFAULT_INVALID_VALUE							= -1;
	
	/**
	 * Set true at the start of each getPurchases and false when its worker ends by any path. It is
	 * volatile because that worker thread writes it.
	 */
	volatile boolean purchasesPending = true;
	
	/**
	 * Ready at start, NowRequest while the detail query thread runs, then Success or Invalid.
	 * Native code polls the last two through the isProductsRequest*Jni methods.
	 */
	volatile eRequestStatus requestStatus = eRequestStatus.Ready;
	
	/**
	 * Product ids registered by native code with their native numbers. The detail query sends
	 * these ids and maps each returned productId back to its number.
	 */
	ArrayList<ItemRegistInfo> itemRegistList = new ArrayList<ItemRegistInfo>();
	/**
	 * Raw detail JSON appended by each query. Only clearItemInfoList empties it, so repeated
	 * queries accumulate entries and getItemNum counts all of them.
	 */
	ArrayList<JSONObject> productInfoList = new ArrayList<JSONObject>();
	/**
	 * Purchases waiting to be consumed. Restore and purchase results add to it, and
	 * removePurchaseItem deletes entries by purchase token after a consume.
	 */
	ArrayList<PurchaseItem> purchaseItemList = new ArrayList<PurchaseItem>();
	PurchaseItem lastPurchaseItem = null;
	
	IInAppBillingService billingService;
	ServiceConnection serviceConnection;
	
	/**
	 * Set true once a buy intent is obtained. It is cleared by a cancelled result, a consume that
	 * succeeds or reports not-owned, and setupBilling. While it is true, requestBuyItem fails at
	 * once.
	 */
	boolean buyFlag;
	/**
	 * True during a restore started by startPurchaseObserver, which makes the success dialog use
	 * the interrupted-purchase text. It is cleared when no owned items come back or when any
	 * result dialog is shown.
	 */
	boolean restoring;
	
	final boolean available = true;
	Activity activity;
	
	public static MinePurchaseController getInstance() {
		if (sInstance == null) {
			sInstance = new MinePurchaseController();
		}
		return sInstance;
	}	
	
	/**
	 * Takes its Activity from Mine.getInstance(), so that call must already return the running
	 * activity when the controller is first used.
	 */
	private MinePurchaseController() {
		buyFlag	= false;
		restoring			= false;
		activity			= Mine.getInstance();
		billingService		= null;
	}
	
	enum eRequestStatus {
		Ready, 
		NowRequest, 
		Success, 
		Invalid
	}
	
	/**
	 * Pairs a native item number with the product id string used in billing queries.
	 */
	class ItemRegistInfo {
		public int num;
		public String name;
		
		ItemRegistInfo(int num, String name) {
			this.num	= num;
			this.name	= name;
		}
	}
	/**
	 * Keeps the raw purchase JSON string, not a parsed object; finishTransaction and
	 * removePurchaseItem parse it again to read orderId and purchaseToken.
	 */
	public class PurchaseItem {
		String purchaseData;
		String signature;
		
		PurchaseItem(String purchaseData, String signature) {
			this.purchaseData = purchaseData;
			this.signature = signature;
		}
	}
	
	/**
	 * Binding is asynchronous: billingService stays null until onServiceConnected runs, so calls
	 * made right after setup take their null-service paths.
	 */
	private void setupBilling() {
		logDebug("setup");
		
		buyFlag = false;
		restoring = false;
		logDebug("[BuyFlag] false");
		
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Nulling the reference sends later queries and purchases down their not-connected
				// branches instead of calling a dead binder.
				billingService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				billingService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// bindService rejects implicit service intents on newer platform releases, so the store
		// package is named explicitly.
		serviceIntent.setPackage("com.android.vending");
		
		activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void dispose() {
		logDebug("dispose");
		if (serviceConnection != null) {
			activity.unbindService(serviceConnection);
		}
	}
	
	/**
	 * Does nothing while the service is unbound. Otherwise it marks the run as a restore, so a
	 * later consume success reports an interrupted purchase instead of a new one.
	 */
	private synchronized void startPurchaseObserver() {
		logDebug("startPurchaseObserver()");
		
		if (billingService != null) {
			restoring = true;
			getPurchases();
		}
	}
	
	/**
	 * Asks the service, on a new thread, for owned in-app purchases. Each one is stored for
	 * consumption and reported to native code, which can then finish it through
	 * FinishTransactionJni.
	 */
	final void getPurchases() {
		logDebug("GetPurchases");
		
		purchasesPending = true;
		
		new Thread(new Runnable() {
			public void run() {
				try {
					String continuationToken = null;
					Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), "inapp", continuationToken);
					int response = ownedItems.getInt("RESPONSE_CODE", DEFAULT_INVALID_VALUE);
					
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> ownedSkus			= ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList	= ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList		= ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						continuationToken			= ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						
						if (ownedSkus != null) {
							logDebug("[GetPurchases:Thread] ownedSkus size:" + ownedSkus.size());
						}
						if (purchaseDataList != null) {
							logDebug("[GetPurchases:Thread] purchaseDataList size:" + purchaseDataList.size());
						}
						if (signatureList != null) {
							logDebug("[GetPurchases:Thread] signatureList size:" + signatureList.size());
						}
						if (continuationToken != null) {
							logDebug("[GetPurchases:Thread] continueationToken:" + continuationToken);
						}
						
						if (ownedSkus != null) {
							// The three lists run in parallel by index. When the signature list is
							// absent, each item is reported with the signature "none".
							for (int i = 0;i < ownedSkus.size();i++) {
								String pData = purchaseDataList.get(i);
								String signature;
								if (signatureList == null) {
									signature = "none";
								}else {
									signature = signatureList.get(i);
								}
								
								addPurchaseItem(pData, signature);
								
								// Restored items are reported with an empty productId, while
								// onActivityResult parses and passes the real one.
								onApplePurchaseCompleteJni(pData, signature, "");
							}
						}
						// If items were found, restoring stays true until a result dialog is
						// shown, so the consume dialog reads as a resumed purchase.
						if (ownedSkus == null || ownedSkus.size() == 0) {
							restoring = false;
						}
						
						purchasesPending = false;
					}
					else {
						logError("[GetPurchases:Thread] response is failed.");
						purchasesPending = false;
					}
				}
				catch (RemoteException e) {
					logError("[GetPurchases:Thread] Remote:" + e);
					purchasesPending = false;
				}
			}
		}).start();
	}
	
	private void requestProductsInfo() {
		logDebug("requestProductsInfo");
		
		// Only a query already in flight blocks a new one. Ready, Success and Invalid all allow
		// another query to start.
		if (requestStatus != eRequestStatus.NowRequest) {
			if (billingService == null) {
				logError("[requestProductsInfo] Service is null.");
				requestStatus = eRequestStatus.Invalid;
				return;
			}
			
			requestStatus = eRequestStatus.NowRequest;
			
			new Thread(new Runnable() {
				public void run() {
					Bundle query = new Bundle();
					ArrayList<String> itemNameList = new ArrayList<String>();
					// Only the first 19 registered ids are sent. For example, with 25 registered,
					// ids 20 to 25 never get details or an addItemInfoJni call.
					for (int i = 0;i < itemRegistList.size();i++) {
						logDebug("requestProductsInfo@" + i + "::" + itemRegistList.get(i).name);
						itemNameList.add(itemRegistList.get(i).name);
						// 一度に問い合わせるアイテムは19件まで
						if (itemNameList.size() >= 19) {
							break;
						}
					}
					query.putStringArrayList("ITEM_ID_LIST", itemNameList);
					
					try {
						String packageName = activity.getPackageName();
						Bundle skuDetails = billingService.getSkuDetails(3, packageName, "inapp", query);
						
						int response = skuDetails.getInt("RESPONSE_CODE", DEFAULT_INVALID_VALUE);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							int index = 0;
							
							ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
							
							if (detailsList != null) {
								// Appends under the list's lock so that readers synchronizing on
								// productInfoList never see a partial batch.
								synchronized (productInfoList) {
									for (String obj : detailsList) {
										try {
											JSONObject jobj = new JSONObject(obj);
											
											productInfoList.add(jobj);
											
											String  priceStr	= getGooglePriceStr(jobj);
											int  price			= getGooglePrice(jobj);
											String  title		= getGoogleTitleStr(jobj);
											String  description	= getGoogleDescriptionStr(jobj);
											String  productId	= getGoogleProductIdStr(jobj);
											
											// Stays 0 when the returned productId matches no
											// registered name, so native code gets item number 0
											// for it.
											int num = 0;
											for (int i = 0;i < itemRegistList.size();i++) {
												if (productId.equals(itemRegistList.get(i).name)) {
													num = itemRegistList.get(i).num;
													break;
												}
											}
											addItemInfoJni(num, price, priceStr, title, description, productId);
										}
										catch (JSONException e) {
											requestStatus = eRequestStatus.Invalid;
											logError("[requestProductsInfo:Thread]" + e);
										}
										// Counts every entry, parsed or not; it is used only in
										// the log line.
										index++;
									}
								}
							}
							logDebug("requestProductsInfo Success " + index);
							requestStatus = eRequestStatus.Success;
						}
						else {
							logError("[requestProductsInfo:Thread] response if failed. " + response);
							requestStatus = eRequestStatus.Invalid;
						}
					}
					catch (RemoteException e) {
						logError("[requestProductsInfo:Thread]" + e);
						requestStatus = eRequestStatus.Invalid;
					}
				}
			}).start();
		}
	}
	
	/**
	 * Returns the store's formatted price text unchanged, or "-" if the field is missing.
	 */
	private String getGooglePriceStr(JSONObject jobj) {
		String ret = "-";
		try {
			ret = jobj.getString("price");
		}catch (JSONException e) {
			logError("[getGooglePriceStr]" + e);
		}
		return ret;
	}
	
	/**
	 * Converts micros to whole units by truncating, for example 120000000 gives 120 and 1990000
	 * gives 1. A missing field keeps the initial value.
	 */
	private int getGooglePrice(JSONObject jobj) {
		int ret = 12345;
		try {
			String amount =  jobj.getString("price_amount_micros");
			ret = (int)(Long.parseLong(amount)/1000000L);
		}
		catch (JSONException e) {
			logError("[getGooglePrice]" + e);
		}
		return ret;
	}
	
	/**
	 * Keeps only the text before the first '(', so "Gold Pack (Game)" gives "Gold Pack ". A title
	 * with no '(', or one starting with it, yields "".
	 */
	private String getGoogleTitleStr(JSONObject jobj) {
		String ret = "";
		
		try {
			String title =  jobj.getString("title");
			int index = title.indexOf('(');
			if (index > 0) {
				ret = title.substring(0, index);
			}
		}
		catch (JSONException e) {
			logError("[getGoogleTitleStr]" + e);
			ret = "ERROR [Title]";
		}
		return ret;
	}
	
	private String getGoogleDescriptionStr(JSONObject jobj) {
		String ret = "";
		
		try {
			ret =  jobj.getString("description");
		}
		catch (JSONException e) {
			logError("[getGoogleDescriptionStr]" + e);
			ret = "ERROR [Description]";
		}
		return ret;
	}
	
	/**
	 * The error fallback matches no registered name, so such an entry gets item number 0.
	 */
	private String getGoogleProductIdStr(JSONObject jobj) {
		String ret = "";
		
		try {
			ret =  jobj.getString("productId");
		}
		catch (JSONException e) {
			logError("[getGoogleProductIdStr]" + e);
			ret = "ERROR [ProductId]";
		}
		return ret;
	}
	
	/**
	 * Counts detail entries received, which can differ from getItemMax: ids past the 19th and
	 * unknown ids make the two counts diverge.
	 */
	private int getItemNum() {
		logDebug("getItemNum");
		return productInfoList.size();
	}
	
	private int getItemMax() {
		logDebug("getItemMax");
		return itemRegistList.size();
	}
	
	/**
	 * Returns null for any num at or beyond the number of registered ids.
	 */
	private String getItemName(int num) {
		logDebug("getItemName(" + num + ")");
		String ret = null;
		
		if (num < getItemMax()) {
			ret = itemRegistList.get(num).name;
		}
		
		return ret;
	}
	
	/**
	 * Appends without checking for duplicates. The num is what addItemInfoJni later hands back for
	 * this id.
	 */
	private void addItemName(int num, String name) {
		logDebug("addItemName(" + num + "," + name + ")");
		
		ItemRegistInfo info = new ItemRegistInfo(num, name);
		itemRegistList.add(info);
	}
	
	private void clearItemInfoList() {
		logDebug("clearItemInfoList");
		productInfoList.clear();
	}
	
	private void clearResistNameList() {
		logDebug("clearResistNameList");
		itemRegistList.clear();
	}
	
	public boolean isProductsRequestCompleted() {
		return requestStatus == eRequestStatus.Success;
	}
	
	public boolean isProductsRequestInvalid() {
		return requestStatus == eRequestStatus.Invalid;
	}
	
	/**
	 * If the service is unbound, it only logs and sends no failure callback. Otherwise a worker
	 * thread gets a buy intent and launches the purchase screen, whose result comes back through
	 * onActivityResult.
	 */
	private synchronized void requestBuyItem(final String id) {
		logDebug("requestBuyItemWithID(" + id + ")");
		if (billingService == null) {
			logDebug("request failed.");
			return;
		}
		
		if (buyFlag) {
			logDebug("request failed.");
			failedPurchase();
			return;
		}else {
			new Thread(new Runnable() {
				public void run() {
					try {
						String devPayload = "";
						Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), id, "inapp", devPayload);
						
						int response = buyIntentBundle.getInt("RESPONSE_CODE", DEFAULT_INVALID_VALUE);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							// Set before the purchase screen opens, so any buy request made while
							// it is open fails until the flag is cleared.
							buyFlag = true;
							logDebug("[BuyFlag] true");
							
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
							// 結果は要求コード1001でonActivityResultに返る
							activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
						}
						else {
							// Shows the user-facing message first; the switch then logs the case
							// and notifies native code of the failure.
							showBillingResultMessage(response);
							
							switch (response) {
								case BILLING_RESPONSE_RESULT_ERROR: // Google Playでなにか内部エラーが起こった
									logError("[requestBuyItemWithID] other error.");
									failedPurchase();
									break;
								case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: // APIに無効な引数が渡された
									logError("[requestBuyItemWithID] parameter is invalid value.");
									failedPurchase();
									break;
								case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: // アイテムをすでに所有している
									logError("[requestBuyItemWithID] this item already bought.");
									// アイテムの再リストアを行なう
									failedPurchase();
									// Clears the pending list and restores again, so the
									// already-owned item is reported anew and can be finished and
									// consumed.
									resetPurchaseItem();
									getPurchases();
									break;
								case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: // 要求されたアイテムが購入できない
									logError("[requestBuyItemWithID] this item cannot buy.");
									failedPurchase();
									break;
								case BILLING_RESPONSE_RESULT_USER_CANCELED: // ユーザーのキャンセル
									logError("[requestBuyItemWithID] user request canceled.");
									failedPurchase();
									break;
								case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: // 支払い処理が利用できない
									logError("[requestBuyItemWithID] API ver. is not support.");
									failedPurchase();
									break;
								default:
									logError("[requestBuyItemWithID] what happened?");
									// Unknown codes, including the missing-code value -1, get no
									// message from showBillingResultMessage, so this dialog is the
									// only feedback.
									showDialog("想定外のエラーが発生しました。");
									
									failedPurchase();
									break;
							}
						}
					}
					catch (RemoteException e) {
						logError("[requestBuyItemWithID]" + e);
						failedPurchase();
					}
					catch (IntentSender.SendIntentException e) {
						logError("[requestBuyItemWithID]" + e);
						failedPurchase();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Sends the same "Cancelled." text to native code for every kind of failure. It does not touch
	 * buyFlag.
	 */
	final void failedPurchase() {
		logDebug("FailedPurchase");
		onAppPurchaseFailedJni("Cancelled.");
	}
	
	/**
	 * The activity must forward its results here. Only request code 1001 is handled, and true is
	 * returned only when a purchase was stored and reported.
	 */
	public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		
		boolean ret = false;
		
		if (requestCode == 1001) {
			// All three conditions are needed; any other result, including a missing signature,
			// takes the cancel branch below.
			if (resultCode == Activity.RESULT_OK && data.hasExtra("INAPP_PURCHASE_DATA") && data.hasExtra("INAPP_DATA_SIGNATURE")) {
				int response = data.getIntExtra("RESPONSE_CODE", DEFAULT_INVALID_VALUE);
				
				// On success buyFlag stays set. Only a later consume through FinishTransactionJni
				// clears it.
				if (response == BILLING_RESPONSE_RESULT_OK) {
					try {
						String pData = data.getStringExtra("INAPP_PURCHASE_DATA");
						String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
						String productId =  new JSONObject(pData).getString("productId");
						
						addPurchaseItem(pData, signature);
						
						onApplePurchaseCompleteJni(pData, signature, productId);
						
						ret = true;
					}
					catch (JSONException e) {
						logError("[FinishTransaction]JSON " + e);
					}
				}
				else {
					showBillingResultMessage(response);
					
					failedPurchase();
				}
			}
			else {
				// Clearing the flag here lets a new purchase start after the user backs out of the
				// purchase screen.
				showDialog("購入をキャンセルしました。");
				
				buyFlag = false;
				logDebug("[BuyFlag] false");
				
				if (data == null) {
					logError("[onActivityResult] result is failed. data is null.");
				}
				else {
					if (!data.hasExtra("INAPP_PURCHASE_DATA")) {
						logError("[onActivityResult] result is failed. INAPP_PURCHASE_DATA is not found.");
					}
					if (!data.hasExtra("INAPP_DATA_SIGNATURE")) {
						logError("[onActivityResult] result is failed. INAPP_DATA_SIGNATURE is not found.");
					}
				}
				
				failedPurchase();
			}
		}
		
		return ret;
	}
	
	/**
	 * Maps a response code to a Japanese dialog. Codes with no message, such as -1, show nothing
	 * and leave restoring unchanged. Any shown message clears restoring.
	 */
	private void showBillingResultMessage(int response) {
		String msg = "";
		switch (response) {
			case BILLING_RESPONSE_RESULT_ERROR: // Google Playでなにか内部エラーが起こった
				msg = "購入時にエラーが発生しました。";
				break;
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: // APIに無効な引数が渡された
				msg = "購入できませんでした。";
				break;
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: // アイテムをすでに所有している
				msg = "すでにそのアイテムは所持しています。";
				break;
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: // 要求されたアイテムが購入できない
				msg = "購入できませんでした。";
				break;
			case BILLING_RESPONSE_RESULT_OK: // 成功
				if (restoring) {
					msg = "中断されていた購入処理を行いました。";
				}else {
					msg = "購入しました。";
				}
				break;
			case BILLING_RESPONSE_RESULT_USER_CANCELED: // ユーザーのキャンセル
				msg = "購入をキャンセルしました。";
				break;
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: // 支払い処理が利用できない
				msg = "購入できませんでした。";
				break;
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: // 指定されたアイテムを所有していない
				msg = "そのアイテムは所有していません。";
				break;
			default:
				break;
		}
		
		if (msg.length() != 0) {
			restoring = false;
			
			showDialog(msg);
		}
	}
	
	/**
	 * Built on the caller's thread but shown through the handler from Mine.getHandler(), since
	 * most callers are billing worker threads.
	 */
	final void showDialog(final String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", null);
		
		Handler handler = Mine.getHandler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
	}
	
	/**
	 * Synchronized with reset, remove and finish because the restore worker and the activity
	 * result both add entries.
	 */
	private synchronized void addPurchaseItem(String purchaseData, String signature) {
		logDebug("AddPurchaseItem(" + purchaseData + "," + signature + ")");
		
		lastPurchaseItem = new PurchaseItem(purchaseData, signature);
		purchaseItemList.add(lastPurchaseItem);
	}
	
	final synchronized void resetPurchaseItem() {
		logDebug("ResetPurchaseItem");
		purchaseItemList.clear();
	}
	
	/**
	 * Removes only the first entry whose purchaseToken matches. Entries with unparsable JSON are
	 * logged and skipped.
	 */
	private synchronized void removePurchaseItem(String token) {
		for (int i = 0;i < purchaseItemList.size();i++) {
			try {
				String pData = purchaseItemList.get(i).purchaseData;
				JSONObject jobj = new JSONObject(pData);
				String str = jobj.getString("purchaseToken");
				
				if (token.equals(str)) {
					purchaseItemList.remove(i);
					break;
				}
			}
			catch (JSONException e) {
				logError("[RemovePurchaseItem]JSON " + e);
			}
		}
	}
	
	/**
	 * Starts one consume per pending entry whose orderId matches. Consume threads remove entries
	 * through the synchronized removePurchaseItem, so they wait for this lock and the iterator is
	 * not disturbed.
	 */
	private synchronized void finishTransaction(String orderId) {
		logDebug("FinishTransaction(" + orderId + ")");
		Iterator<PurchaseItem> it = purchaseItemList.iterator();
		while (it.hasNext()) {
			PurchaseItem item = it.next();
			
			try {
				JSONObject jobj = new JSONObject(item.purchaseData);
				
				if (orderId.equals(jobj.getString("orderId"))) {
					consumePurchase(item.purchaseData, 0);
				}
			}
			catch (JSONException e) {
				logError("[FinishTransaction]JSON " + e);
			}
		}
	}
	
	/**
	 * The retry count starts at 0 and a failed consume calls again on a new thread with no delay.
	 * Retries 0 through 3 give four attempts in all before the failure is logged.
	 */
	private void consumePurchase(final String purchaseData, final int retry) {
		logDebug("ConsumePurchase");
		
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject jobj = new JSONObject(purchaseData);
					String token = jobj.getString("purchaseToken");
					int response = billingService.consumePurchase(3, activity.getPackageName(), token);
					
					if (response == BILLING_RESPONSE_RESULT_OK) {
						String id = jobj.getString("productId");
						if (id != null) {
							setFoxSendLtvJni(id);
						}
						removePurchaseItem(token);
						
						// Shows "purchased", or the resumed-purchase text during a restore, and
						// that dialog also clears restoring.
						showBillingResultMessage(response);
						
						buyFlag = false;
						logDebug("[BuyFlag] false");
					}
					else if (response == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED){
						// アイテムは所持されていないので消費されなかったものはなし
						logError("[ConsumePurchase:Thread] this item is unowned.");
						
						// The item is no longer owned, so its entry is dropped to stop later
						// finishTransaction calls from consuming it again.
						removePurchaseItem(token);
						
						buyFlag = false;
						logDebug("[BuyFlag] false");
					}
					else {
						// 消費に失敗したら3回まで再試行する
						if (retry < 3) {
							consumePurchase(purchaseData, retry + 1);
							return;
						}
						
						logError("[ConsumePurchase:Thread] consume is failed.");
					}
				}
				catch (RemoteException e) {
					logError("[ConsumePurchase:Thread]Remote " + e);
				}
				catch (JSONException e) {
					logError("[ConsumePurchase:Thread]JSON " + e);
				}
			}
		}).start();
	}
	
	/**
	 * Debug lines are written only when Mine.getInstance().isDebug() returns true; logError always
	 * writes, also at debug level.
	 */
	private void logDebug(String text) {
		if (!Mine.getInstance().isDebug()) {
			return;
		}
		Log.d("PurchaseCtrl", "PurchaseCtrl:" + text);
	}
	
	private void logError(String text) {
		Log.d("PurchaseCtrl", "[ERROR] : PurchaseCtrl:" + text);
	}
	
	/**
	 * These must be bound by the loaded native library before any worker calls them, or the call
	 * throws UnsatisfiedLinkError.
	 */
	public native void onApplePurchaseCompleteJni(String purchaseData, String signature, String productId);
	
	public native void addItemInfoJni(int num, int price, String priceStr, String title, String description, String productId);
	
	public native void onAppPurchaseFailedJni(String errorMsg);
	
	public native void setFoxSendLtvJni(String productId);
	
	/**
	 * The static entry points below are called from native code; each goes through getInstance, so
	 * the first of them creates the controller.
	 */
	public static void setupJni() {
		MinePurchaseController.getInstance().setupBilling();
	}
	
	public static void disposeJni() {
		MinePurchaseController.getInstance().dispose();
	}
	
	public static void startPurchaseObserverJni() {
		MinePurchaseController.getInstance().startPurchaseObserver();
	}
	
	public static void requestProductsInfoJni() {
		MinePurchaseController.getInstance().requestProductsInfo();
	}
	
	public static int getItemNumJni() {
		return MinePurchaseController.getInstance().getItemNum();
	}
	
	public static int getItemMaxJni() {
		return MinePurchaseController.getInstance().getItemMax();
	}
	
	public static String getItemNameJni(int num) {
		return MinePurchaseController.getInstance().getItemName(num);
	}
	
	public static void addItemNameJni(int num, String name) {
		MinePurchaseController.getInstance().addItemName(num, name);
	}
	
	public static void clearItemInfoListJni() {
		MinePurchaseController.getInstance().clearItemInfoList();
	}
	
	public static void clearResistNameListJni() {
		MinePurchaseController.getInstance().clearResistNameList();
	}
	
	public static void requestBuyItemWithIDJni(String id) {
		MinePurchaseController.getInstance().requestBuyItem(id);
	}
	
	public static boolean isProductsRequestCompletedJni() {
		return MinePurchaseController.getInstance().isProductsRequestCompleted();
	}
	
	public static boolean isProductsRequestInvalidJni() {
		return MinePurchaseController.getInstance().isProductsRequestInvalid();
	}
	
	/**
	 * Consumes the pending purchases with this order id. Until it runs for a purchased item,
	 * buyFlag stays set and further buys fail.
	 */
	public static void FinishTransactionJni(String orderId) {
		MinePurchaseController.getInstance().finishTransaction(orderId);
	}
}
