// Stand-in for the billing library's purchase listener (de.evlator.libPayment, Google Play billing):
// billing is an outside service that is not rebuilt; with this stand-in no purchase ever starts,
// so no callback fires.
package de.evlator.libPayment.googlePlay.model;

public interface IPurchaseActionListener {
	void onPurchasesUpdated();

	void onSkuDetailsUpdated();

	void onPurchaseFinished(String sku, String subscriber, String orderId, String token, Object purchase);

	void onPurchaseFailed(String errorMessage);

	void onPurchaseAlreadyOwned();

	void onPurchaseAbort();
}
