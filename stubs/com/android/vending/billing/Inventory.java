// Stand-in for Google Play billing's Inventory: the billing service is not served here.
// It holds the purchases that are owned and not yet consumed, by SKU.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> mPurchaseMap;

	Inventory(Map<String, Purchase> purchases) {
		mPurchaseMap = new HashMap<String, Purchase>(purchases);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
