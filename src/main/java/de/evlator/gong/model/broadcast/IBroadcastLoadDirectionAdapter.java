/*
 * One call maps a BroadcastDataNG to the int the factory uses as its load direction.
 */
package de.evlator.gong.model.broadcast;

/** Tells the factory which row a view shows first, so that the rows there are loaded first. */
public interface IBroadcastLoadDirectionAdapter {
	int calulateLoadDirection(BroadcastDataNG data);
}
