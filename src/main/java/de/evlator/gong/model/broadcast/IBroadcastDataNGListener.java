/*
 * Four callbacks for one BroadcastDataNG load: start, update, done, and failed with a message and
 * the HTTP status.
 */
package de.evlator.gong.model.broadcast;

/** Told on the main thread how the loading of a BroadcastDataNG goes. */
public interface IBroadcastDataNGListener {
	void onBroadcastDataStart(BroadcastDataNG data);

	void onBroadcastDataUpdate(BroadcastDataNG data);

	void onBroadcastDataDone(BroadcastDataNG data);

	void onBroadcastDataFailed(BroadcastDataNG data, String message, int httpStatus);
}
