/*
 * Extends the base app config with values read from Firebase Remote Config after the base
 * readConfig has run. These are the ad layer settings, a list of program titles, the premium page
 * boxes with a static Stoerer, and a flag for the sticky footer ad in detail views. JSON errors
 * are caught and logged, which can leave earlier or partly filled results in place.
 */
package de.evlator.tvdirekt.model;

import android.text.TextUtils;
import android.util.Log;

import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.tvdirekt.util.PremiumPageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig extends AbstractAppConfig {
	private static final String TAG = "AppConfig";
	public static final String PROGRAM_TITLE_MAGENTA_ALL = "all programs";
	private final ArrayList<String> programTitlesMagenta = new ArrayList<String>();
	private final ArrayList<PremiumPageUtil.PremiumBox> boxes = new ArrayList<PremiumPageUtil.PremiumBox>();
	/**
	 * Static, so the last parsed config sets it for every instance. It stays null until a premium
	 * config parses as far as the stoerer key.
	 */
	private static PremiumPageUtil.Stoerer stoerer = null;
	private boolean showStickyFooterAdInDetail = false;

	@Override
	protected void readConfig() {
		super.readConfig();
		// Without a remote config object nothing more is read, and the lists and the flag keep
		// their current values.
		if (aFirebaseRemoteConfig == null) {
			return;
		}
		final String adLayerConfig = aFirebaseRemoteConfig.getString("ad_layer_config");
		readAdLayerConfig(adLayerConfig);
		readMagentaStuff();
		final String premiumPageConfig = aFirebaseRemoteConfig.getString("premium_page_config");
		readPremiumPageConfig(premiumPageConfig);
		showStickyFooterAdInDetail = aFirebaseRemoteConfig.getBoolean("android_show_sticky_footer_in_detail");
	}

	private void readMagentaStuff() {
		if (aFirebaseRemoteConfig != null) {
			// Cleared before parsing, so a bad value leaves only the titles read before the error.
			programTitlesMagenta.clear();
			try {
				final JSONArray ar = new JSONArray(aFirebaseRemoteConfig.getString("programTitlesMagenta"));
				for (int i = 0; i < ar.length(); ++i) {
					programTitlesMagenta.add(ar.getString(i));
				}
			}
			catch (Throwable e) {
				Log.w(TAG, "error read magenta data");
			}
		}
	}

	public List<String> getProgramTitlesMagenta() {
		return programTitlesMagenta;
	}

	private void readPremiumPageConfig(final String premiumPageConfig) {
		// An empty config keeps the previous boxes and stoerer.
		if (TextUtils.isEmpty(premiumPageConfig)) {
			return;
		}
		try {
			final JSONObject jsonObject = new JSONObject(premiumPageConfig);
			// The list is cleared only after the JSON parses, so text that is not a JSON object
			// keeps the old boxes. A missing box key later leaves only the boxes added so far.
			boxes.clear();
			boxes.add(PremiumPageUtil.readBoxConfig(String.valueOf(jsonObject.getJSONObject("premium_info_box")),
					0));
			boxes.add(PremiumPageUtil.readBoxConfig(String.valueOf(jsonObject.getJSONObject("premium_special_box")),
					2));
			boxes.add(PremiumPageUtil.readBoxConfig(String.valueOf(jsonObject.getJSONObject("premium_month_box")),
					1));
			boxes.add(PremiumPageUtil.readBoxConfig(String.valueOf(jsonObject.getJSONObject("premium_year_box")),
					1));
			boxes.add(PremiumPageUtil.readBoxConfig(String.valueOf(jsonObject.getJSONObject("premium_for_abo_box")),
					3));
			boxes.add(PremiumPageUtil.readBoxConfig(String.valueOf(jsonObject.getJSONObject("premium_coupon_code_box")),
					3));
			// The abo link box is added only outside review, so the list has six or seven entries
			// when all keys exist.
			if (!isInReview()) {
				boxes.add(PremiumPageUtil.readBoxConfig(String.valueOf(jsonObject.getJSONObject("premium_abo_link_box")),
						4));
			}
			stoerer = new PremiumPageUtil.Stoerer(String.valueOf(jsonObject.getJSONObject("stoerer")));
		}
		catch (final Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live list, which the next readConfig clears and refills.
	 */
	public List<PremiumPageUtil.PremiumBox> getBoxes() {
		return boxes;
	}

	public static PremiumPageUtil.Stoerer getStoerer() {
		return stoerer;
	}

	public boolean isStickyFooterAdInDetailAllowed() {
		return showStickyFooterAdInDetail;
	}
}
