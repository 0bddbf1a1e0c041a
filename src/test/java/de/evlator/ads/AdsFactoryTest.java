/*
 * Runs AdsFactory under Robolectric to check how it gates ads on app starts and how it builds a
 * custom ad. The stored start count is 1 when the test begins. With a config naming one ad of type
 * 32 at position 3, a minimum of 2 keeps ads off. A minimum of 1 lets createView return an
 * AdsContainer around the app's inflated custom ad. Stashing the frame that holds the container
 * destroys the ad, and a null config turns ads off again.
 */
package de.evlator.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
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

	@Test
	public void adsShowFromTheMinimumAppStartOn() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// the Application counted its start when it handed itself in (the first), and registered its custom ads
		assertEquals(1, app.getSharedPreferences("ads", Context.MODE_PRIVATE).getInt("appStarts", 0));

		AdsFactory.setConfig(app, new JSONObject("{\"custom_data_url\":\"http://127.0.0.1:1/ads\","
				+ "\"views\":[{\"type\":32,\"custom_ad_id\":\"recipes\",\"positions\":[{\"position\":3}]}]}"));

		// One recorded start is below a minimum of 2, so isEnabled is false and createView gives
		// null instead of a view.
		AdsFactory.setMinimumAppStarts(2);
		assertFalse(AdsFactory.isEnabled());
		assertNull(AdsFactory.createView(app, 3, 32, null, null));

		AdsFactory.setMinimumAppStarts(1);
		assertTrue(AdsFactory.isEnabled());
		// Only the configured position answers; position 4 has no entry for type 32.
		assertTrue(AdsFactory.hasAdViewAtPosition(3, 32));
		assertFalse(AdsFactory.hasAdViewAtPosition(4, 32));
		final View view = AdsFactory.createView(app, 3, 32 | 0x20000, null, null);
		assertTrue(view instanceof AdsContainer);
		final View ad = ((AdsContainer) view).getAdView();
		// the app's factory inflated its list and keeps its data callback in the tag until the ad is destroyed
		assertNotNull(ad.findViewById(dalvodex.tvdirekt.R.id.custom_ad_container));
		assertNotNull(ad.getTag());

		// a wrapped ad is found and destroyed through its container
		final FrameLayout frame = new FrameLayout(app);
		frame.addView(view);
		AdsFactory.setUseAdsSharedContext(false);
		AdsFactory.onStashSharedAd(frame);
		// Destruction released the data callback, so the tag is now null.
		assertNull(ad.getTag());

		// A null config turns ads off even though the start count still meets the minimum of 1.
		AdsFactory.setConfig(app, null);
		assertFalse(AdsFactory.isEnabled());
	}
}
