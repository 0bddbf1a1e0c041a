package de.evlator.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsFactoryTest {

	private static class Factory implements ICustomAdFactory {
		CustomAdSettings settings;
		View destroyed;

		@Override
		public View createAd(final Context ctx, final CustomAdSettings settings) {
			this.settings = settings;
			return new View(ctx);
		}

		@Override
		public void onRefresh(final Context ctx, final View adView) {
		}

		@Override
		public void onResume(final View adView) {
		}

		@Override
		public void onPause(final View adView) {
		}

		@Override
		public void onDestroy(final View adView) {
			destroyed = adView;
		}
	}

	@Test
	public void adsShowFromTheMinimumAppStartOn() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// nine earlier starts; this one is the tenth
		app.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putInt("appStarts", 9).commit();
		final Factory factory = new Factory();
		CustomAdsProvider.registerProvider(factory);
		AdsFactory.setTrackingService(app);
		assertEquals(10, app.getSharedPreferences("ads", Context.MODE_PRIVATE).getInt("appStarts", 0));

		AdsFactory.setConfig(app, new JSONObject("{\"custom_data_url\":\"http://127.0.0.1:1/ads\","
				+ "\"views\":[{\"type\":32,\"custom_ad_id\":\"recipes\",\"positions\":[{\"position\":3}]}]}"));

		AdsFactory.setMinimumAppStarts(11);
		assertFalse(AdsFactory.isEnabled());
		assertNull(AdsFactory.createView(app, 3, 32, null, null));

		AdsFactory.setMinimumAppStarts(10);
		assertTrue(AdsFactory.isEnabled());
		assertTrue(AdsFactory.hasAdViewAtPosition(3, 32));
		assertFalse(AdsFactory.hasAdViewAtPosition(4, 32));
		final View view = AdsFactory.createView(app, 3, 32 | 0x20000, null, null);
		assertTrue(view instanceof AdsContainer);
		assertEquals("recipes", factory.settings.getAdId());
		assertEquals("http://127.0.0.1:1/ads", factory.settings.getDataUrl());

		// a wrapped ad is found and destroyed through its container
		final FrameLayout frame = new FrameLayout(app);
		frame.addView(view);
		AdsFactory.setUseAdsSharedContext(false);
		AdsFactory.onStashSharedAd(frame);
		assertSame(((AdsContainer) view).getAdView(), factory.destroyed);

		AdsFactory.setConfig(app, null);
		assertFalse(AdsFactory.isEnabled());
	}
}
