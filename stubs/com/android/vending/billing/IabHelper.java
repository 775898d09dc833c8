// Stand-in for Google Play billing's IabHelper: the billing service is not served here, so this
// answers unpaid. The purchase screen it opens is paid only by a result that a test delivers back
// through the activity's onActivityResult: RESULT_OK with the pending SKU as "productId".
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	static final String TAG = "IabHelper";

	// Purchases owned and not yet consumed, kept for the account across helpers
	static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

	boolean mDebugLog = false;
	int mRequestCode;
	String mPurchasingSku;
	String mPayload;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The context and key are ignored here. The Play billing helper keeps the key to verify
	 * purchase signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * Reports success at once without binding a billing service, unlike the library helper, which
	 * connects first.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Setup successful.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		logDebug("Disposing.");
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		logDebug("Owned items: " + sOwned.keySet());
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory(sOwned));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching purchase flow for " + sku);
		mPurchasingSku = sku;
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPayload = extraData;

		// Opens a plain intent with startActivityForResult, where the library launches Play's buy
		// PendingIntent through startIntentSenderForResult.
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra("productId", sku);
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (data != null && response == BILLING_RESPONSE_RESULT_OK && resultCode == Activity.RESULT_OK
				&& mPurchasingSku.equals(data.getStringExtra("productId"))) {
			Purchase purchase = new Purchase(mPurchasingSku, data.getStringExtra("orderId"), mPayload);
			sOwned.put(mPurchasingSku, purchase);
			logDebug("Purchase successful: " + purchase);
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			if (response == BILLING_RESPONSE_RESULT_OK) {
				response = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			logDebug("Purchase failed, response " + response);
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
		}
		return true;
	}

	/**
	 * Consumes synchronously, on the caller's thread, where the library helper uses a worker
	 * thread.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		sOwned.remove(purchase.getSku());
		logDebug("Consumed " + purchase);
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}
}
