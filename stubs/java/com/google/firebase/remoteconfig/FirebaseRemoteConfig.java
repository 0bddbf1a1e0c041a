// Stand-in for Firebase Remote Config, which Maven Central does not serve: only the members this app calls.
// There is no Firebase server here: the values are the defaults the app sets from its XML
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>), and every fetch fails.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig sInstance;

	private final Map<String, String> mDefaults = new HashMap<>();

	private FirebaseRemoteConfig() {
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseRemoteConfig();
		}
		return sInstance;
	}

	/**
	 * The settings, including the minimum fetch interval, are ignored here; the real class applies
	 * them to later fetches.
	 */
	public Task<Void> setConfigSettingsAsync(final FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	/** Reads the defaults from the app's XML resource. */
	public Task<Void> setDefaultsAsync(final int resourceId) {
		final Map<String, String> defaults = new HashMap<>();
		// The defaults come from the running application's resources, found by reflection on
		// ActivityThread, not from the Firebase app context as in the real class.
		try (XmlResourceParser parser = application().getResources().getXml(resourceId)) {
			String tag = null;
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if ("entry".equals(tag)) {
						key = null;
						value = null;
					}
				} else if (event == XmlPullParser.TEXT) {
					if ("key".equals(tag)) {
						key = parser.getText().trim();
					} else if ("value".equals(tag)) {
						value = parser.getText();
					}
				} else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName()) && key != null) {
						defaults.put(key, value == null ? "" : value);
					}
					tag = null;
				}
			}
		} catch (final XmlPullParserException | IOException | RuntimeException e) {
			return Tasks.forException(e instanceof Exception ? (Exception) e : new IOException(e));
		}
		synchronized (mDefaults) {
			mDefaults.clear();
			mDefaults.putAll(defaults);
		}
		return Tasks.forResult(null);
	}

	public Task<Void> fetch(final long minimumFetchIntervalInSeconds) {
		return Tasks.forException(new IOException("no remote config server"));
	}

	/**
	 * Always gives false because nothing is ever fetched, whereas the real class reports whether
	 * fetched values were activated.
	 */
	public Task<Boolean> activate() {
		return Tasks.forResult(false);
	}

	public Task<Boolean> fetchAndActivate() {
		return Tasks.forException(new IOException("no remote config server"));
	}

	public String getString(final String key) {
		synchronized (mDefaults) {
			final String value = mDefaults.get(key);
			return value == null ? "" : value;
		}
	}

	public boolean getBoolean(final String key) {
		final String value = getString(key).trim().toLowerCase(Locale.ROOT);
		return value.equals("1") || value.equals("true") || value.equals("t") || value.equals("yes") || value.equals("y") || value.equals("on");
	}

	public long getLong(final String key) {
		try {
			return Long.parseLong(getString(key).trim());
		} catch (final NumberFormatException e) {
			return 0L;
		}
	}

	public double getDouble(final String key) {
		try {
			return Double.parseDouble(getString(key).trim());
		} catch (final NumberFormatException e) {
			return 0.0;
		}
	}

	private static Application application() {
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
