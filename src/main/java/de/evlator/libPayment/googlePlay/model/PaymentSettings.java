/*
 * Immutable payment configuration assembled through the nested Builder. The Builder starts with
 * both switches off, no subscriptions and an empty key array. build() copies the subscription list
 * into an unmodifiable one, so later changes to the list passed in do not reach the settings. The
 * key array is not copied, so the builder and the settings share the same array.
 */
package de.evlator.libPayment.googlePlay.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the app sells through Google Play: its subscriptions with their periods, the billing key
 * (DER) and the debug and subscription switches. Built with the Builder.
 */
public final class PaymentSettings {

	/** A subscription product and its period in days. */
	public static final class Subscription {
		private final String aSku;
		private final int aPeriodDays;

		public Subscription(final String pSku, final int pPeriodDays) {
			aSku = pSku;
			aPeriodDays = pPeriodDays;
		}

		public String getSku() {
			return aSku;
		}

		public int getPeriodDays() {
			return aPeriodDays;
		}
	}

	private final boolean aDebugMode;
	private final boolean aFeatureSubscriptionEnabled;
	private final List<Subscription> aSubscriptions;
	private final byte[] aPaymentData;

	private PaymentSettings(final Builder pBuilder) {
		aDebugMode = pBuilder.aDebugMode;
		aFeatureSubscriptionEnabled = pBuilder.aFeatureSubscriptionEnabled;
		// The copy is taken at each build, so one Builder can build several settings, each frozen
		// with the list as it was at that moment.
		aSubscriptions = Collections.unmodifiableList(new ArrayList<>(pBuilder.aSubscriptions));
		aPaymentData = pBuilder.aPaymentData;
	}

	public boolean isDebugMode() {
		return aDebugMode;
	}

	public boolean isFeatureSubscriptionEnabled() {
		return aFeatureSubscriptionEnabled;
	}

	public List<Subscription> getSubscriptions() {
		return aSubscriptions;
	}

	/** The subscription of the product, null when the app does not sell it as one. */
	public Subscription getSubscription(final String pSku) {
		for (final Subscription subscription : aSubscriptions) {
			// If two subscriptions share a sku, the first one is returned. A null pSku finds none,
			// because equals(null) is false.
			if (subscription.getSku().equals(pSku)) return subscription;
		}
		return null;
	}

	public byte[] getPaymentData() {
		return aPaymentData;
	}

	public static final class Builder {
		private boolean aDebugMode;
		private boolean aFeatureSubscriptionEnabled;
		/**
		 * Empty default, so build() works without setSubscriptionsInformation.
		 */
		private List<Subscription> aSubscriptions = new ArrayList<>();
		/**
		 * Empty default, so getPaymentData returns null only if null was set explicitly.
		 */
		private byte[] aPaymentData = new byte[0];

		public Builder setDebugMode(final boolean pDebugMode) {
			aDebugMode = pDebugMode;
			return this;
		}

		public Builder setFeatureSubscriptionEnabled(final boolean pEnabled) {
			aFeatureSubscriptionEnabled = pEnabled;
			return this;
		}

		public Builder setSubscriptionsInformation(final List<Subscription> pSubscriptions) {
			// The caller's list is kept by reference until build() copies it. Passing null makes
			// build() throw when ArrayList copies it.
			aSubscriptions = pSubscriptions;
			return this;
		}

		public Builder setPaymentData(final byte[] pPaymentData) {
			aPaymentData = pPaymentData;
			return this;
		}

		public PaymentSettings build() {
			return new PaymentSettings(this);
		}
	}
}
