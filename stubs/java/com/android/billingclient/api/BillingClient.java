// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, served only by Google's own
// repository): the Play Store's billing service is not rebuilt. No purchase flow starts (BILLING_UNAVAILABLE), no
// coupon is redeemed, and the account owns nothing; only a test's own call of setPurchasesForTest gives it purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
	}

	/**
	 * Static, so purchases set by one test stay for every later client and test until set again.
	 */
	private static final List<Purchase> PURCHASES = new CopyOnWriteArrayList<>();

	public static Builder newBuilder(final Context pContext) {
		return new Builder();
	}

	public static final class Builder {
		public BillingClient build() {
			return new BillingClient();
		}
	}

	/** The purchases of the account: none, unless a test set them. */
	public List<Purchase> queryPurchases() {
		return new ArrayList<>(PURCHASES);
	}

	/** The Play Store's purchase flow: not available here. */
	public int launchBillingFlow(final Activity pActivity, final String pProductId) {
		return BillingResponseCode.BILLING_UNAVAILABLE;
	}

	/** The product a coupon code unlocks; the coupon service is not rebuilt, so no code is valid. */
	public String redeemCoupon(final String pCode) {
		return null;
	}

	/** For tests only: the purchases the account owns from now on. */
	public static void setPurchasesForTest(final List<Purchase> pPurchases) {
		PURCHASES.clear();
		PURCHASES.addAll(pPurchases);
	}
}
