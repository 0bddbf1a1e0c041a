/*
 * Implemented by the application object, because the adapter looks for this type on the
 * application context; the adapter reads the flag before syncing and clears it afterwards.
 */
package de.evlator.base.activity;

/**
 * An application that can ask the kiosk for a catalogue sync: while it wants one,
 * AbstractMagazineAdapter.triggerSync skips its hourly throttle, and a successful sync clears the
 * wish. AbstractMagazineAdapter checks the application context for this type.
 */
public interface Application {

	boolean isSyncWanted();

	void clearSyncWanted();
}
