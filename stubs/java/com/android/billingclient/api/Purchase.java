// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing): a bought product with its order
// id and token; see BillingClient.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
	private final String aProduct;
	private final String aOrderId;
	private final String aToken;

	public Purchase(final String pProduct, final String pOrderId, final String pToken) {
		aProduct = pProduct;
		aOrderId = pOrderId;
		aToken = pToken;
	}

	public List<String> getProducts() {
		// Always exactly one product here; a Play Billing purchase may hold several.
		return Collections.singletonList(aProduct);
	}

	public String getOrderId() {
		return aOrderId;
	}

	public String getPurchaseToken() {
		return aToken;
	}
}
