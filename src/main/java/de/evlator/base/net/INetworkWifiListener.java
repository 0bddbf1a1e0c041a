package de.evlator.base.net;

/**
 * This is the callback interface which is supplied to {@link NetworkStatusTracker#addListener(INetworkWifiListener)}.
 */
public interface INetworkWifiListener {
    /**
     * Called if the Wifi connection is up.
     */
    public void onWifiUp();

    /**
     * Called if the Wifi connection is down.
     */
    public void onWifiDown();
}
