package de.evlator.base.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.LinkedList;

/**
 * This class tracks the Android network status and is also able to provide the actual network status.
 * <p>
 * If an instance of this class is added into the current context, all events could be listened with
 * {@link INetworkWifiListener} and {@link #addListener(INetworkWifiListener)}. Please also note,
 * that an instance of this class may not be removed from your {@link Context}, as long as you like
 * to listen to events.
 * <p>
 * If you like to query status on your own or if you would like to not use an instance on itself at all,
 * you could manually call {@link #isWifiUp(Context)}. These method only checks the status of the wifi
 * connection. The result or value will be cached and further calls will not be processed.
 */
public class NetworkStatusTracker extends BroadcastReceiver {

    /**
     * Guards isWifiTested, isWifiUp and listenersWifi. All of these are static, so every receiver
     * instance and every static caller shares one state.
     */
    private static Object mutex = new Object();
    private static boolean isWifiTested;
    private static boolean isWifiUp;
    private static LinkedList<INetworkWifiListener> listenersWifi;

    static {
        listenersWifi = new LinkedList<INetworkWifiListener>();
    }

    public NetworkStatusTracker() {
    }

    /**
     * Returns true, if the network is up, independent witch network you are connected.
     * If receiving such information, Android decide how to get the network up.
     * @param context
     * @return True, if network is up; false, if no network is available
     */
	public static boolean isNetworkUp(Context context) {
		final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			final NetworkInfo info = conn.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
        return true;
      }
		}
		return false;
	}

    /**
     * Returns true, if the network is up, if you are not in a wifi connection.
     * @param context
     * @return True, if network is up; false, if no network is available
     */
	public static boolean isNetworkUpWithoutWifi(Context context) {
		final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn != null) {
			final NetworkInfo info = conn.getActiveNetworkInfo();
			// Returns false while the active network is wifi, even when that wifi is connected.
			if (info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI ) {
        return true;
      }
		}
		return false;
	}

    /**
     * Returns TRUE if you are in the Wifi network and the Wifi connection is up.
     * Please note, that the result will be cached.
     * <p>
     * If the registered {@link BroadcastReceiver} receives an event about the change of the Wifi state,
     * the cache will be updated.
     * <p>
     * It would also be possible to receive events by registering an instance to {@link #addListener(INetworkWifiListener)}.
     * @param context
     * @return TRUE, if the Wifi connection is up
     */
	public static boolean isWifiUp(Context context) {
		synchronized (mutex) {
			// Only the first call queries the system, and the result is cached. A missing
			// ConnectivityManager is cached as false. Later calls return the cached value, which
			// onReceive changes directly. onReceive never sets isWifiTested, so an event that
			// arrives before the first call is overwritten by that call's fresh query.
			if (!isWifiTested) {
				final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (conn != null) {
					final NetworkInfo info = conn.getActiveNetworkInfo();
					isWifiUp = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
				}
				else {
					isWifiUp = false;
				}
        isWifiTested = true;
			}
			return isWifiUp;
		}
	}

    /**
     * Add a callback listener to receive changes on the Wifi connection.
     * @param listener
     */
	public static void addListener(INetworkWifiListener listener) {
		synchronized (mutex) {
			listenersWifi.add(listener);
		}
	}

    /**
     * Remove a callback listener to stop receive changes on the Wifi connection.
     * @param listener
     */
	public static void removeListener(INetworkWifiListener listener) {
		synchronized (mutex) {
			listenersWifi.remove(listener);
		}
	}

	/**
	 * Broadcast receiver notifier. This should be registered to receive network status changes.
	 */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// Only a connected state is acted on here. A disconnect in this broadcast is ignored;
			// "down" comes from CONNECTIVITY_ACTION instead.
			if (((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).isConnected()) {
				// The listeners are copied under the lock and called outside it. A listener can
				// therefore add or remove listeners during the callback without blocking other
				// callers.
				final INetworkWifiListener[] listeners;
				synchronized (mutex) {
          isWifiUp = true;
          listeners = listenersWifi.toArray(new INetworkWifiListener[0]);
        }
				for (INetworkWifiListener listener : listeners) {
          listener.onWifiUp();
        }
			}
		}
		else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = conn.getActiveNetworkInfo();
			// "Down" is reported only when the active network is wifi but not connected. A null
			// active network sends no event.
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && !info.isConnected()) {
				final INetworkWifiListener[] listeners;
				synchronized (mutex) {
          isWifiUp = false;
          listeners = listenersWifi.toArray(new INetworkWifiListener[0]);
        }
				for (INetworkWifiListener listener : listeners) {
          listener.onWifiDown();
        }
			}
		}
	}

}
