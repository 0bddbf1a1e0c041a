/*
 * Callbacks through which the payment model reports outcomes. Purchases, coupons and consumption
 * each have finished/failed methods, and further notices report changed purchases, product details
 * and query or tracking completion.
 */
package de.evlator.libPayment.googlePlay.model;

/**
 * Listener of the payment model: purchases, product details, cross-device coupons, consumed items
 * and the tracking of a purchase. PaymentVault calls it on the main thread.
 */
public interface IPurchaseActionListener {
	void onPurchasesUpdated();

	void onSkuDetailsUpdated();

	/**
	 * The purchase arrives as a plain Object, which the listener casts to the type the caller
	 * supplied.
	 */
	void onPurchaseFinished(String sku, String subscriber, String orderId, String token, Object purchase);

	void onPurchaseFailed(String errorMessage);

	void onPurchaseAlreadyOwned();

	void onPurchaseAbort();

	void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon);

	void onCrossDeviceCouponFailed(String errorMessage);

	void onConsumeItemFailed(String errorMessage);

	void onConsumeItemFinished();

	void onTrackPurchaseDone(String message);

	void onQueryPurchasesDone();
}
