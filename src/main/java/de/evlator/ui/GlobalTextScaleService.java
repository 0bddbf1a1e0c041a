/*
 * Static registry: the first registered observer makes it attach configuration callbacks to the
 * application context, and removing the last observer detaches them. The callback compares the new
 * font scale with lastScale and notifies only on a real change. The list and the listening state
 * are only touched under the OBSERVERS lock.
 */
package de.evlator.ui;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import de.evlator.app.ContextProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The text scale that the user chose in the system settings (the font scale), for views that size
 * their text themselves. Registered observers hear of every change of the scale.
 */
public final class GlobalTextScaleService {

	public interface IGlobalTextScaleObserver {

		void onGlobalTextScaleChanged(float scale);

	}

	private static final List<IGlobalTextScaleObserver> OBSERVERS = new ArrayList<IGlobalTextScaleObserver>();
	private static Context listeningContext;
	private static float lastScale;

	private static final ComponentCallbacks CONFIGURATION_LISTENER = new ComponentCallbacks() {

		@Override
		public void onConfigurationChanged(final Configuration newConfig) {
			// A non-positive font scale counts as 1, as in getTextScale.
			final float scale = newConfig.fontScale > 0 ? newConfig.fontScale : 1f;
			final IGlobalTextScaleObserver[] observers;
			synchronized (OBSERVERS) {
				if (scale == lastScale) {
					return;
				}
				lastScale = scale;
				// Observers are copied under the lock and called outside it, so an observer may
				// register or unregister from its own callback without changing the list being
				// iterated.
				observers = OBSERVERS.toArray(new IGlobalTextScaleObserver[0]);
			}
			for (final IGlobalTextScaleObserver observer : observers) {
				observer.onGlobalTextScaleChanged(scale);
			}
		}

		@Override
		public void onLowMemory() {
		}

	};

	private GlobalTextScaleService() {
	}

	public static float getTextScale(final Context context) {
		final float scale = context == null ? 0f : context.getResources().getConfiguration().fontScale;
		return scale > 0 ? scale : 1f;
	}

	/**
	 * Adds the observer; the scale changes are followed while any observer is registered.
	 */
	public static void registerObserver(final IGlobalTextScaleObserver observer) {
		synchronized (OBSERVERS) {
			if (OBSERVERS.contains(observer)) {
				return;
			}
			OBSERVERS.add(observer);
			if (listeningContext == null) {
				listeningContext = ContextProvider.getApplicationContext();
				// Without an application context nothing listens yet. listeningContext stays null,
				// so the next new registration tries again.
				if (listeningContext != null) {
					lastScale = getTextScale(listeningContext);
					listeningContext.registerComponentCallbacks(CONFIGURATION_LISTENER);
				}
			}
		}
	}

	public static void unregisterObserver(final IGlobalTextScaleObserver observer) {
		synchronized (OBSERVERS) {
			if (OBSERVERS.remove(observer) && OBSERVERS.isEmpty() && listeningContext != null) {
				listeningContext.unregisterComponentCallbacks(CONFIGURATION_LISTENER);
				listeningContext = null;
			}
		}
	}

}
