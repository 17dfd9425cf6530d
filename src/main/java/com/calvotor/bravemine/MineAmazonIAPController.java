/*
 * Bridges native code to the Amazon purchasing service. A lazily built singleton registers one
 * AmazonIAPListener for the current Mine activity, so the activity must exist before first use.
 * The requested SKUs are kept in request order, and productDataReceived later reports each priced
 * product to the engine under its position in that list.
 */
package com.calvotor.bravemine;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Amazon in-app purchases for native code: each static *Jni method is an entry point, and
 * AmazonIAPListener receives the answers.
 */
public class MineAmazonIAPController {

	private static MineAmazonIAPController sInstance = null;

	AmazonIAPListener listener;
	/** 要求したSKU(順番がアイテム番号になる) */
	ArrayList<String> skuList = new ArrayList<String>();

	public static MineAmazonIAPController getInstance() {
		if (sInstance == null) {
			sInstance = new MineAmazonIAPController();
		}
		return sInstance;
	}

	private MineAmazonIAPController() {
		listener = new AmazonIAPListener();
		listener.setActivity(Mine.getInstance());
		// Registration happens once per instance, because the constructor only runs when sInstance
		// is null.
		PurchasingService.registerListener(Mine.getInstance(), listener);
	}

	/** Hands the engine each requested SKU that the listener knows, with its index. */
	public void productDataReceived(String msg) {
		// Positions, not SKUs, become item numbers: for gem_large, gem_none, gem_small, only 0 and
		// 2 are reported when gem_none has no price, so numbers can have gaps.
		for (int i = 0; i < skuList.size(); i++) {
			String sku = skuList.get(i);
			Price price = listener.getProductDetail_Price(sku);
			if (price == null) {
				continue;
			}
			// intValue truncates the price: 4.99 becomes 4 and 0.99 becomes 0, while priceStr
			// keeps the full text.
			addItemInfoJni(i, price.getValue().intValue(), price.toString(), listener.getProductDetail_Title(sku),
					listener.getProductDetail_Desc(sku), listener.getProductDetail_Sku(sku));
		}
	}

	public native void addItemInfoJni(int num, int price, String priceStr, String title, String description, String productId);

	public static void requestProductsInfoJni(String[] skus) {
		MineAmazonIAPController controller = getInstance();
		// Replaces any earlier list. startProductResGet runs before the request, so
		// isProductResGetJni reads true until the listener's answer arrives; the HashSet drops
		// order and duplicates, which skuList keeps.
		controller.skuList = new ArrayList<String>(Arrays.asList(skus));
		controller.listener.startProductResGet();
		PurchasingService.getProductData(new HashSet<String>(controller.skuList));
	}

	public static boolean isProductResGetJni() {
		return getInstance().listener.isProductResGet();
	}

	public static void requestBuyItemWithIDJni(String sku) {
		// Called only for its side effect, so the listener is registered before the purchase
		// answer can arrive.
		getInstance();
		PurchasingService.purchase(sku);
	}

	public static void startPurchaseObserverJni() {
		// As in requestBuyItemWithIDJni, this makes sure the listener exists before user data and
		// purchase updates are requested.
		getInstance();
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(true);
	}
}
