/*
 * Runs as a short-lived activity that a Unity game starts with a "Func" intent extra naming one
 * task: plugin setup, picking an image from the gallery, or an in-app purchase. For a purchase,
 * InitInApp sets up the billing helper. When setup succeeds, the inventory listener reads the
 * "InAppNum" extra and either consumes an owned matching product or launches the purchase flow for
 * it. The purchase listener then reports the product code to UnityBinder and starts consumption.
 * Picker and purchase-screen results both arrive in onActivityResult, which passes billing results
 * on to the helper. Most paths end with finish(), so one activity instance serves one request.
 */
package com.example.mylibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends Activity {

	static final String TAG = "AndroidBilling";
	/**
	 * Billing helper, null until InitInApp runs and null again after onDestroy; the BuyInApp
	 * methods and the listeners dereference it, so they may only run once InitInApp has created
	 * it.
	 */
	IabHelper mHelper;
	/**
	 * SKU_ID1 to SKU_ID9 pair in order with the codes "In01" to "In09" used in the InAppNum extra
	 * and in UnityBinder.PaymentComplite; adding a product means extending all three in step.
	 */
	static final String SKU_ID1 = "com.smin.spinner.google.gl.cash0";
	static final String SKU_ID2 = "com.smin.spinner.google.gl.cash1";
	static final String SKU_ID3 = "com.smin.spinner.google.gl.cash2";
	static final String SKU_ID4 = "com.smin.spinner.google.gl.cash3";
	static final String SKU_ID5 = "com.smin.spinner.google.gl.cash4";
	static final String SKU_ID6 = "com.smin.spinner.google.gl.cash5";
	static final String SKU_ID7 = "com.smin.spinner.google.gl.cash6";
	static final String SKU_ID8 = "com.smin.spinner.google.gl.cash7";
	static final String SKU_ID9 = "com.smin.spinner.google.gl.cash8";

	/**
	 * Request code for launchPurchaseFlow, kept distinct from REQUEST_IMAGE_GALLERY (1) so the
	 * switch in onActivityResult never takes a purchase result for a gallery pick.
	 */
	static final int RC_REQUEST = 10001;
	private static final int REQUEST_IMAGE_GALLERY = 1;
	/**
	 * Static, so shared by every instance of this activity; it is cleared before each pick and
	 * again after the result is sent.
	 */
	private static String mCurrentPhotoPath = null;
	private static Uri contentUri;

	public int mCheckPermissionCnt = 0;
	private static final int REQUEST_GAME_PERMISSIONS = 2016;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getStringExtra gives null when the extra is absent, and func.equals then throws
		// NullPointerException, so every launch must set "Func".
		String func = getIntent().getStringExtra("Func");
		if (func.equals("InitPlugin")) {
			Log.d(UnityBinder.TAG, "checkPermission");
			InitPlugin();
		} else if (func.equals("OpenGallery")) {
			mCurrentPhotoPath = null;
			// ACTION_PICK on the external images collection lets the user choose one image; the
			// choice comes back to onActivityResult under REQUEST_IMAGE_GALLERY.
			Intent pickIntent = new Intent(Intent.ACTION_PICK);
			pickIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
			pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(pickIntent, REQUEST_IMAGE_GALLERY);
		}

		// A separate if rather than else-if; both "InApp" and "InAppTest" start billing setup, and
		// the activity stays open while setup and the purchase run.
		if (func.equals("InApp") || func.equals("InAppTest")) {
			Log.d(TAG, "InApp");
			InitInApp();
		}
	}

	/**
	 * XORs each byte of the default-charset encoding of Code with the 8-byte key, cycling j
	 * through the key, so byte 9 uses key byte 1; the result is decoded again with the default
	 * charset.
	 */
	public String XOR(String Code) {
		byte[] keyChar = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] bDstBuff = Code.getBytes();
		int j = 0;
		for (int i = 0; i < Code.getBytes().length; i++) {
			bDstBuff[i] ^= keyChar[j];// src ^= key
			j++;
			if (j >= keyChar.length) {
				j = 0;
			}
		}
		return new String(bDstBuff);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Creates the helper and starts its asynchronous setup; a successful setup queries the
	 * inventory, while a failed one only logs and leaves the activity open.
	 */
	public void InitInApp() {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException(
					"Please put your app's public key in MainActivity.java. See README.");
		}

		// Create Instance. Second param is the public key. Enable Debug.
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		Log.d(TAG, "Starting setup.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.d(TAG, "!result.isSuccess().");
					return;
				} else {
					// IAB is fully set up. Now, let's get an inventory of stuff
					// we own.
					Log.d(TAG, "Setup successful. Querying inventory.");
					// The choice between consuming and buying is made in mGotInventoryListener
					// once this query returns.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		// Dispose only if InitInApp ran; clearing the field afterwards makes a later
		// onActivityResult skip the helper and fall back to super.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	/**
	 * BuyInApp01 to BuyInApp09 differ only in the SKU; each starts the purchase flow with an empty
	 * developer payload, request code RC_REQUEST and mPurchaseFinishedListener as the callback.
	 */
	public void BuyInApp01() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID1/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp02() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID2/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp03() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID3/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp04() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID4/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp05() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID5/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp06() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID6/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp07() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID7/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp08() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID8/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	public void BuyInApp09() {
		Log.d(TAG, "Buy purchase button clicked.");

		String payload = "";

		mHelper.launchPurchaseFlow(this, SKU_ID9/* SKU ID */, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// On a failed query only logs and returns, leaving the activity open.
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) 
			{
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			} 
			else 
			{
				Log.d(TAG, "Query inventory was successful.");

				Log.d(TAG,
						"Initial inventory query finished; enabling main UI.");

				// Require Purchase Status
				String InAppNum = getIntent().getStringExtra("InAppNum");
				// A missing InAppNum extra throws NullPointerException here, and a value outside
				// "In01" to "In09" matches no branch, so nothing is bought or consumed. Example:
				// "In03" selects SKU_ID3; if the inventory holds it, it is consumed and the method
				// returns, otherwise BuyInApp03 starts a purchase.
				if (InAppNum.equals("In01")) 
				{
					Log.d(TAG, "(InAppNum.equals In01");

					// An owned purchase is only consumed here; this run neither launches a new
					// purchase nor calls PaymentComplite, and the consume listener just logs.
					Purchase gasPurchase = inventory.getPurchase(SKU_ID1);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) 
					{
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID1),
								mConsumeFinishedListener);
						return;
					} 
					else
					{
						BuyInApp01();
					}
				}
				else if (InAppNum.equals("In02"))
				{
					Log.d(TAG, "(InAppNum.equals In02");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID2);
					if (gasPurchase != null && verifyDeveloperPayload(gasPurchase))
					{
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID2), mConsumeFinishedListener);
						return;
					} 
					else 
					{
						BuyInApp02();
					}
				}

				else if (InAppNum.equals("In03")) 
				{
					Log.d(TAG, "(InAppNum.equals In03");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID3);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) {
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID3),
								mConsumeFinishedListener);
						return;
					} else {
						BuyInApp03();
					}
				} else if (InAppNum.equals("In04")) {
					Log.d(TAG, "(InAppNum.equals In04");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID4);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) {
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID4),
								mConsumeFinishedListener);
						return;
					} else {
						BuyInApp04();
					}
				} else if (InAppNum.equals("In05")) {
					Log.d(TAG, "(InAppNum.equals In05");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID5);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) {
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID5),
								mConsumeFinishedListener);
						return;
					} else {
						BuyInApp05();
					}
				} else if (InAppNum.equals("In06")) {
					Log.d(TAG, "(InAppNum.equals In06");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID6);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) {
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID6),
								mConsumeFinishedListener);
						return;
					} else {
						BuyInApp06();
					}
				} else if (InAppNum.equals("In07")) {
					Log.d(TAG, "(InAppNum.equals In07");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID7);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) {
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID7),
								mConsumeFinishedListener);
						return;
					} else {
						BuyInApp07();
					}
				} else if (InAppNum.equals("In08")) {
					Log.d(TAG, "(InAppNum.equals In08");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID8);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) {
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID8),
								mConsumeFinishedListener);
						return;
					} else {
						BuyInApp08();
					}
				} else if (InAppNum.equals("In09")) {
					Log.d(TAG, "(InAppNum.equals In09");

					Purchase gasPurchase = inventory.getPurchase(SKU_ID9);
					if (gasPurchase != null
							&& verifyDeveloperPayload(gasPurchase)) {
						Log.d(TAG, "We have gas. Consuming it.");
						mHelper.consumeAsync(inventory.getPurchase(SKU_ID9),
								mConsumeFinishedListener);
						return;
					} else {
						BuyInApp09();
					}
				}

			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// Of all failures, only ITEM_ALREADY_OWNED closes the activity; any other failure
			// returns with it still open.
			if (result.isFailure()) 
			{
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) 
				{
					Log.d(TAG, "이미 구매 ~~~~~~~~~~~~~");
					finish();
				}
				return;

			}
			if (!verifyDeveloperPayload(purchase)) {
				return;

			}

			Log.d(TAG, "Purchase successful.");

			// The SKUs are distinct, so at most one of these blocks runs; a SKU outside the nine
			// matches none of them, and then no notification is sent and finish is not called.
			if (purchase.getSku().equals(SKU_ID1)) 
			{
				Log.d(TAG, "Purchase is gas. Starting gas consumption.");
				// Unity is told of the purchase before consumption starts, and finish follows at
				// once without waiting for the consume result.
				UnityBinder.PaymentComplite("In01");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID2)) 
			{
				Log.d(TAG,"SKU_ID2------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In02");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID3)) 
			{
				Log.d(TAG,"SKU_ID3------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In03");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID4)) 
			{
				Log.d(TAG,"SKU_ID4------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In04");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID5)) 
			{
				Log.d(TAG,"SKU_ID5------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In05");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID6)) 
			{
				Log.d(TAG,"SKU_ID6------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In06");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID7)) 
			{
				Log.d(TAG,"SKU_ID7------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In07");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID8)) 
			{
				Log.d(TAG,"SKU_ID8------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In08");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}

			if (purchase.getSku().equals(SKU_ID9)) {
				Log.d(TAG,
						"SKU_ID9------------Purchase is gas. Starting gas consumption.");
				UnityBinder.PaymentComplite("In09");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				finish();
			}
		}
	};

	/** Reads the developer payload of a purchase; every purchase is accepted. */
	boolean verifyDeveloperPayload(Purchase purchase) {
		String payload = purchase.getDeveloperPayload();

		return true;
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		// Only logs the outcome; granting the product happens through PaymentComplite in the
		// purchase listener, not here.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Calls UnityBinder.InitAddon and closes at once, so this launch only serves to run that call.
	 */
	public void InitPlugin() {
		Log.d(UnityBinder.TAG, "checkPermission End, Send Return Message");
		UnityBinder.InitAddon();
		finish();
	}

	/**
	 * Queries every column for the URI and reads the DATA column of the first row; returns null
	 * when there is no cursor, no row or no DATA column, and closes the cursor before returning.
	 */
	public String getPathFromUri(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor == null) {
			return null;
		}
		boolean found = cursor.moveToNext();
		int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		// found is tested first, so getString never runs on an empty cursor; an index of -1 also
		// gives null.
		String path = found && column != -1 ? cursor.getString(column) : null;
		cursor.close();

		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(UnityBinder.TAG, "Activity Result : resultCode " + resultCode + " requestCode " + requestCode);
		// Only a successful gallery pick takes the early return below; a cancelled pick falls
		// through to the generic handling and finish.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_IMAGE_GALLERY: {
					// A RESULT_OK pick is expected to carry an intent whose data is the chosen
					// image's content URI.
					contentUri = data.getData();
					mCurrentPhotoPath = getPathFromUri(contentUri);

					Log.e(UnityBinder.TAG, "Gallery : " + mCurrentPhotoPath);
					if (mCurrentPhotoPath != null) {
						Toast.makeText(getApplicationContext() ,mCurrentPhotoPath,Toast.LENGTH_LONG).show();
						// Sends the path to the Unity object "EdithPlugins", method
						// "OnImageResult"; when no path could be resolved, nothing is sent.
						UnityPlayer.UnitySendMessage("EdithPlugins", "OnImageResult", mCurrentPhotoPath);
					}
					// Cleared so the static field does not carry this path into a later pick.
					mCurrentPhotoPath = null;
					finish();
					return;
				}
			}
		}

		Log.d(TAG,"My_onActivityResult(" + requestCode + "," + resultCode + ","	+ data);

		// A cancelled picker or purchase may deliver no result intent
		if (data != null) {
			// orderId and productId are only logged; nothing below uses them.
			String strPay = data.getStringExtra("orderId");
			Log.d(TAG, "strPay" + strPay);
			String strProductId = data.getStringExtra("productId");
			Log.d(TAG, "strProductId" + strProductId);
		}

		// The billing helper only exists when the activity was started for an in-app purchase
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// Results the helper does not claim, or that arrive with no helper, go to the default
			// Activity handling.
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}

		// Any result that reaches this point closes the activity, whether or not the helper
		// handled it.
		finish();

	}
}
