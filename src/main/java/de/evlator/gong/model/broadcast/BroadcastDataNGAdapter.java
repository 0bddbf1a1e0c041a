/*
 * Lets a class handle only some broadcast-data events by overriding them.
 */
package de.evlator.gong.model.broadcast;

/**
 * A listener of broadcast data that ignores every event; subclasses override the events they need.
 */
public class BroadcastDataNGAdapter implements IBroadcastDataNGListener {

	@Override
	public void onBroadcastDataStart(final BroadcastDataNG pData) {
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG pData) {
	}

	/**
	 * From BroadcastFactoryNG, the status is 0 when no HTTP answer arrived.
	 */
	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pMessage, final int pHttpStatus) {
	}
}
