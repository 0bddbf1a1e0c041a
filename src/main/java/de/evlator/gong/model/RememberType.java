/*
 * Pairs each planner choice with whether it keeps the broadcast and with its reminder lead.
 */
package de.evlator.gong.model;

/** What to do with a broadcast in the TV planner: forget it, keep it, or keep it with a reminder. */
public enum RememberType {
	/**
	 * Example: Alert15 keeps the broadcast and fires 15 minutes before the start; Remember keeps
	 * it with -1, meaning no reminder.
	 */
	Forget(false, -1),
	Remember(true, -1),
	AlertAtStart(true, 0),
	Alert5(true, 5),
	Alert15(true, 15),
	Alert30(true, 30);

	private final boolean aRemember;

	private final int aAlertMinutes;

	RememberType(final boolean pRemember, final int pAlertMinutes) {
		aRemember = pRemember;
		aAlertMinutes = pAlertMinutes;
	}

	public boolean remember() {
		return aRemember;
	}

	/** Minutes before the start at which the reminder fires, -1 for none. */
	public int getAlertMinutes() {
		return aAlertMinutes;
	}
}
