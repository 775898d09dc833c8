// Stand-in for Google Play billing's Purchase: the billing service is not served here.
package com.android.vending.billing;

public class Purchase {
	String mSku;
	String mOrderId;
	String mDeveloperPayload;

	public Purchase(String sku, String orderId, String developerPayload) {
		mSku = sku;
		mOrderId = orderId;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(sku: " + mSku + ", orderId: " + mOrderId + ")";
	}
}
