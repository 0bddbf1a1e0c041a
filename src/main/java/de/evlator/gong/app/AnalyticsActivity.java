/*
 * Gives activities page-view and event tracking by forwarding to AbstractApplication. Page views
 * use its static method, while events need the application instance and are dropped without it.
 */
package de.evlator.gong.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity base that tracks page views and events through the application (which only logs them).
 */
public abstract class AnalyticsActivity extends AppCompatActivity {

	public void trackPageView(final String pPage) {
		trackPageView(pPage, null);
	}

	public void trackPageView(final String pPage, final String pHint) {
		// Every page view passes 0 as the last argument.
		AbstractApplication.trackPageView(this, pPage, pHint, 0);
	}

	public void trackEvent(final String pCategory, final String pAction, final String pLabel) {
		// Events without a value pass -1.
		trackEvent(pCategory, pAction, pLabel, -1);
	}

	public void trackEvent(final String pCategory, final String pAction, final String pLabel, final float pValue) {
		final AbstractApplication app = AbstractApplication.getInstance();
		if (app != null) {
			app.trackEvent(pCategory, pAction, pLabel, pValue);
		}
	}
}
