/*
 * Checks PaymentVault under Robolectric with a billing client whose purchases a test sets
 * directly: a product counts as bought only if it is named in the payment settings and is among
 * those purchases, and purchase and coupon requests answer through the listener. The vault is one
 * shared instance, so each test calls onAppInit with the same settings, and tearDown empties the
 * purchase list so no test sees an earlier test's purchase.
 */
package de.evlator.gong.model;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PaymentVaultTest {

	/** what the vault told the listener */
	static final class Answers implements IPurchaseActionListener {
		/**
		 * Only the results these tests assert are recorded, in call order; the other callbacks do
		 * nothing.
		 */
		final List<String> answers = new ArrayList<>();

		public void onPurchasesUpdated() { }
		public void onSkuDetailsUpdated() { }
		public void onPurchaseFinished(String sku, String subscriber, String orderId, String token, Object purchase) { answers.add("bought " + sku); }
		public void onPurchaseFailed(String errorMessage) { answers.add("failed"); }
		public void onPurchaseAlreadyOwned() { answers.add("owned"); }
		public void onPurchaseAbort() { }
		public void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon) { answers.add("coupon " + coupon.getSku()); }
		public void onCrossDeviceCouponFailed(String errorMessage) { answers.add(errorMessage); }
		public void onConsumeItemFailed(String errorMessage) { }
		public void onConsumeItemFinished() { }
		public void onTrackPurchaseDone(String message) { }
		public void onQueryPurchasesDone() { }
	}

	/**
	 * One subscription product, premium_yearly, with subscriptions switched on; only this product
	 * can count as bought or as a subscription.
	 */
	private static PaymentSettings settings() {
		final List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
		subscriptions.add(new PaymentSettings.Subscription("premium_yearly", 365));
		return new PaymentSettings.Builder().setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(subscriptions)
			.setPaymentData(new byte[] { 1 }).build();
	}

	@After
	public void tearDown() {
		BillingClient.setPurchasesForTest(Collections.<Purchase>emptyList());
	}

	@Test
	public void unpaidUntilATestSetsAPurchase() {
		final PaymentVault vault = PaymentVault.INSTANCE;
		vault.onAppInit(RuntimeEnvironment.getApplication(), settings());
		final Answers listener = new Answers();

		assertFalse(vault.isPurchased("premium_yearly"));
		assertFalse(vault.hasSubscription());
		// the stand-in store starts no purchase flow
		assertFalse(vault.startPurchase(null, "premium_yearly", null, listener));
		assertEquals("failed", listener.answers.get(0));

		// Once the billing client lists premium_yearly, the vault sees it as bought and as a
		// subscription, and a new request for it reports owned instead of starting.
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("premium_yearly", "order-1", "token-1")));
		assertTrue(vault.isPurchased("premium_yearly"));
		assertTrue(vault.hasSubscription());
		assertFalse(vault.startPurchase(null, "premium_yearly", null, listener));
		assertEquals("owned", listener.answers.get(1));
	}

	@Test
	public void onlyProductsOfTheSettingsCount() {
		PaymentVault.INSTANCE.onAppInit(RuntimeEnvironment.getApplication(), settings());
		// A purchase of a product missing from the settings is ignored on both checks.
		BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase("other_product", "order-2", "token-2")));
		assertFalse(PaymentVault.INSTANCE.isPurchased("other_product"));
		assertFalse(PaymentVault.INSTANCE.hasSubscription());
	}

	@Test
	public void couponsAreRefused() {
		PaymentVault.INSTANCE.onAppInit(RuntimeEnvironment.getApplication(), settings());
		final Answers listener = new Answers();
		// A blank code gets the message asking for a code; the other code is refused with the
		// not-valid message.
		PaymentVault.INSTANCE.redeemCrossDeviceCoupon(" ", listener);
		PaymentVault.INSTANCE.redeemCrossDeviceCoupon("ABC-123", listener);
		assertEquals("Bitte geben Sie einen Gutscheincode ein.", listener.answers.get(0));
		assertEquals("Der Gutschein ist nicht gültig.", listener.answers.get(1));
	}
}
