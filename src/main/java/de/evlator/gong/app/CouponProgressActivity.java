/*
 * Dialog that redeems the intent's coupon once through PaymentVault. It cannot be cancelled, so
 * only the coupon success or failure callback closes it. Its result carries a copy of the start
 * intent with the message, minus the coupon code.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.model.PaymentVault;
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;

/**
 * Blocking progress dialog that redeems one coupon code through PaymentVault and returns
 * RESULT_OK or RESULT_CANCELED with the message in EXTRA_COUPON_MESSAGE.
 */
public class CouponProgressActivity extends AbstractDialogActivity {
	private static final String	EXTRA_COUPON			= "coupon";
	public static final String	EXTRA_COUPON_MESSAGE	= "couponMessage";

	/**
	 * Set before the redeem call, so a repeated onRefresh on this instance does not redeem the
	 * coupon twice.
	 */
	private boolean				aRunning;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Back and outside touches are ignored while the redeem is pending.
		setCancelable(false);
		setContentView(R.layout.popup_settings_progress);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Gutschein wird eingelöst …");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		if (!aRunning) {
			aRunning = true;
			// The coupon extra may be null when the intent was not made by createIntent.
			PaymentVault.INSTANCE.redeemCrossDeviceCoupon(getIntent().getStringExtra(EXTRA_COUPON), aListener);
		}
	}

	private void finishWith(final int pResultCode, final String pMessage) {
		// A copy of the start intent is changed, leaving getIntent itself untouched.
		final Intent intent = new Intent(getIntent());
		// The coupon code is left out of the result.
		intent.removeExtra(EXTRA_COUPON);
		intent.putExtra(EXTRA_COUPON_MESSAGE, pMessage);
		setResult(pResultCode, intent);
		finish();
	}

	/** Only the coupon answers end the dialog. */
	private final IPurchaseActionListener aListener = new IPurchaseActionListener() {
		@Override
		public void onCrossDeviceCouponFinished(final CrossDeviceCoupon coupon) {
			finishWith(Activity.RESULT_OK, "Der Gutschein wurde eingelöst.");
		}

		@Override
		public void onCrossDeviceCouponFailed(final String errorMessage) {
			finishWith(Activity.RESULT_CANCELED, errorMessage);
		}

		@Override
		public void onPurchasesUpdated() {
		}

		@Override
		public void onSkuDetailsUpdated() {
		}

		@Override
		public void onPurchaseFinished(final String sku, final String subscriber, final String orderId, final String token, final Object purchase) {
		}

		@Override
		public void onPurchaseFailed(final String errorMessage) {
		}

		@Override
		public void onPurchaseAlreadyOwned() {
		}

		@Override
		public void onPurchaseAbort() {
		}

		@Override
		public void onConsumeItemFailed(final String errorMessage) {
		}

		@Override
		public void onConsumeItemFinished() {
		}

		@Override
		public void onTrackPurchaseDone(final String message) {
		}

		@Override
		public void onQueryPurchasesDone() {
		}
	};

	public static Intent createIntent(final Context pContext, final String pCoupon) {
		final Intent intent = new Intent(pContext, CouponProgressActivity.class);
		// The explicit class plus the package keep this intent inside the app.
		intent.setPackage(pContext.getPackageName());
		intent.putExtra(EXTRA_COUPON, pCoupon);
		return intent;
	}
}
