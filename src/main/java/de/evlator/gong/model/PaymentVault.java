/*
 * Keeps one instance that the application sets up with onAppInit, which stores the settings and
 * builds the billing client. Until then every check says nothing is bought and purchases fail.
 * isPurchased filters by the settings before it asks the client, and hasSubscription and
 * startPurchase build on it. Purchase and coupon outcomes go to the registered listeners plus an
 * optional listener given with each call.
 */
package de.evlator.gong.model;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's purchases through Google Play: set up once by the application with its PaymentSettings,
 * it answers whether a product is bought, starts purchases and redeems cross-device coupons. Before
 * the setup, and for products the settings do not name, nothing is bought.
 */
public final class PaymentVault {

	public static final PaymentVault INSTANCE = new PaymentVault();

	/**
	 * A copy-on-write list; addIfAbsent keeps each listener in it only once.
	 */
	private final CopyOnWriteArrayList<IPurchaseActionListener> aListeners = new CopyOnWriteArrayList<>();
	private PaymentSettings aSettings;
	private BillingClient aClient;

	private PaymentVault() {
	}

	/**
	 * Must run before the other methods: aSettings is set before aClient, and the checks treat a
	 * null aClient as not set up.
	 */
	public void onAppInit(final Application pApplication, final PaymentSettings pSettings) {
		aSettings = pSettings;
		aClient = BillingClient.newBuilder(pApplication).build();
	}

	public void addPurchaseActionListener(final IPurchaseActionListener pListener) {
		aListeners.addIfAbsent(pListener);
	}

	public void removePurchaseActionListener(final IPurchaseActionListener pListener) {
		aListeners.remove(pListener);
	}

	/** Whether the account owns the product and the settings sell it as a subscription. */
	public boolean isPurchased(final String pSku) {
		// A product the settings don't name, or a disabled subscription feature, answers false
		// without asking the client. Otherwise each purchase from aClient.queryPurchases is
		// checked for the sku.
		if (aClient == null || !aSettings.isFeatureSubscriptionEnabled() || aSettings.getSubscription(pSku) == null) return false;
		for (final Purchase purchase : aClient.queryPurchases()) {
			if (purchase.getProducts().contains(pSku)) return true;
		}
		return false;
	}

	/** Whether any subscription of the settings is bought. */
	public boolean hasSubscription() {
		if (aSettings == null) return false;
		for (final PaymentSettings.Subscription subscription : aSettings.getSubscriptions()) {
			if (isPurchased(subscription.getSku())) return true;
		}
		return false;
	}

	/**
	 * Starts the store's purchase flow of a subscription, for a subscriber when one is given; false,
	 * with onPurchaseFailed, when it can't start. The flow's end reaches the listeners.
	 */
	public boolean startPurchase(final Activity pActivity, final String pSku, final String pSubscriber, final IPurchaseActionListener pListener) {
		final String error;
		// The checks run in order: unknown product or no client, then already owned, then a launch
		// result other than OK. An owned product gets onPurchaseAlreadyOwned instead of a failure
		// message.
		if (aClient == null || aSettings.getSubscription(pSku) == null) {
			error = "Dieses Produkt kann nicht gekauft werden.";
		} else if (isPurchased(pSku)) {
			for (final IPurchaseActionListener listener : listeners(pListener)) listener.onPurchaseAlreadyOwned();
			return false;
		} else if (aClient.launchBillingFlow(pActivity, pSku) != BillingClient.BillingResponseCode.OK) {
			error = "Der Kauf ist zurzeit nicht möglich.";
		} else {
			return true;
		}
		for (final IPurchaseActionListener listener : listeners(pListener)) listener.onPurchaseFailed(error);
		return false;
	}

	/** Redeems a coupon bought on another device; the listeners hear the coupon or why it failed. */
	public void redeemCrossDeviceCoupon(final String pCode, final IPurchaseActionListener pListener) {
		// Example: a code of "  " trims to empty, no redeem is tried, and every listener hears the
		// request for a code. Without a client, the code counts as not valid.
		final String code = pCode == null ? "" : pCode.trim();
		final String sku = TextUtils.isEmpty(code) || aClient == null ? null : aClient.redeemCoupon(code);
		for (final IPurchaseActionListener listener : listeners(pListener)) {
			if (TextUtils.isEmpty(code)) listener.onCrossDeviceCouponFailed("Bitte geben Sie einen Gutscheincode ein.");
			else if (sku == null) listener.onCrossDeviceCouponFailed("Der Gutschein ist nicht gültig.");
			else listener.onCrossDeviceCouponFinished(new CrossDeviceCoupon(code, sku));
		}
	}

	private Set<IPurchaseActionListener> listeners(final IPurchaseActionListener pListener) {
		// Registered listeners come first, then the extra one. The set keeps a listener that is
		// both only once, so it is told only once.
		final Set<IPurchaseActionListener> result = new LinkedHashSet<>(aListeners);
		if (pListener != null) result.add(pListener);
		return result;
	}
}
