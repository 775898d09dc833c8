/*
 * Robolectric tests that drive UnityBinder's purchase entry points end to end. Each test calls a
 * payment method and takes the MainActivity it started. It answers that activity's pending
 * purchase-screen request with a simulated store result. It then checks the exact Unity messages
 * sent and that the activity finishes. setUp builds a fresh host activity, initialises the plugin
 * with it and clears ShadowLog, so each test starts from the same state.
 */
package com.example.mylibrary;

import static com.example.mylibrary.UnityBinderTest.startedMainActivity;
import static com.example.mylibrary.UnityBinderTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityBinder.InitPlugin(game);
		startedMainActivity(game);
		ShadowLog.clear();
	}

	/** The test pays: the store answers RESULT_OK with the SKU it was asked for. */
	static void pay(MainActivity main, Intent screen) {
		// Echoes the requested productId back so the purchase matches the SKU asked for; the order
		// id is a fixed value.
		Intent paid = new Intent().putExtra("productId", screen.getStringExtra("productId")).putExtra("orderId", "GPA.1");
		shadowOf(main).receiveResult(screen, Activity.RESULT_OK, paid);
	}

	@Test
	public void eachPaymentBuysItsSkuReportsItsCodeAndConsumes() {
		Runnable[] payments = { UnityBinder::Payment1, UnityBinder::Payment2, UnityBinder::Payment3,
				UnityBinder::Payment4, UnityBinder::Payment5, UnityBinder::Payment6, UnityBinder::Payment7,
				UnityBinder::Payment8, UnityBinder::Payment9 };
		for (int n = 1; n <= 9; n++) {
			// Cleared on every pass because the assertion below expects exactly one message for
			// this payment, not an accumulation across iterations.
			ShadowLog.clear();
			payments[n - 1].run();
			MainActivity main = startedMainActivity(game);
			Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
			// SKU suffix is zero-based while the method number is one-based: n = 1 gives cash0 and
			// In01, n = 9 gives cash8 and In09.
			assertEquals("com.smin.spinner.google.gl.cash" + (n - 1), screen.getStringExtra("productId"));

			pay(main, screen);
			assertEquals(List.of("PluginManager.PaymentComplite(In0" + n + ")"), unityMessages());
			assertTrue(main.isFinishing());

			// Consumed: buying it again opens the purchase screen instead of finding it owned
			payments[n - 1].run();
			MainActivity again = startedMainActivity(game);
			assertEquals(screen.getStringExtra("productId"),
					shadowOf(again).getNextStartedActivityForResult().intent.getStringExtra("productId"));
		}
	}

	@Test
	public void cancelledOrAlreadyOwnedSendsNothingAndFinishes() {
		UnityBinder.Payment1();
		MainActivity main = startedMainActivity(game);
		// A cancelled purchase carries null result data and must still finish the activity.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());

		UnityBinder.Payment2();
		main = startedMainActivity(game);
		// RESULT_OK is not enough for a report: a RESPONSE_CODE of already-owned must finish
		// silently.
		Intent owned = new Intent().putExtra("RESPONSE_CODE", IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, owned);
		assertTrue(main.isFinishing());

		// Checked once for both flows, so neither the cancel nor the owned case may have sent
		// anything.
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void inAppTestBuysIn01() {
		// InAppTest uses the same SKU and report code as Payment1.
		UnityBinder.InAppTest();
		MainActivity main = startedMainActivity(game);
		Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.smin.spinner.google.gl.cash0", screen.getStringExtra("productId"));

		pay(main, screen);
		assertEquals(List.of("PluginManager.PaymentComplite(In01)"), unityMessages());
	}
}
