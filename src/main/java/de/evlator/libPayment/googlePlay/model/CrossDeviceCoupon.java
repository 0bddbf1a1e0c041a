/*
 * Immutable pair of a coupon code and the product it unlocks. Both are set once by the constructor
 * and passed to onCrossDeviceCouponFinished.
 */
package de.evlator.libPayment.googlePlay.model;

/** A redeemed coupon that unlocks a subscription on every device of the user: its code and product. */
public final class CrossDeviceCoupon {
	private final String aCode;
	private final String aSku;

	public CrossDeviceCoupon(final String pCode, final String pSku) {
		aCode = pCode;
		aSku = pSku;
	}

	public String getCode() {
		return aCode;
	}

	public String getSku() {
		return aSku;
	}
}
