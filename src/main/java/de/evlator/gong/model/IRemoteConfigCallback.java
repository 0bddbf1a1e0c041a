/*
 * Receives whether loading the remote configuration worked, with the online state.
 */
package de.evlator.gong.model;

/** Result of loading the remote configuration. */
public interface IRemoteConfigCallback {
	void onConfigLoadSuccess(boolean online);

	void onConfigLoadFailed(boolean online);
}
