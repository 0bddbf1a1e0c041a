/*
 * Each call passes the adapter that ran the sync, so one listener can serve several adapters.
 */
package de.evlator.base.kiosk;

/**
 * Told once when a catalogue sync that it was handed to ends.
 */
public interface IMagazineSyncListener {

	void onMagazineSyncSuccessful(AbstractMagazineAdapter pAdapter);

	void onMagazineSyncFailed(AbstractMagazineAdapter pAdapter);
}
