/*
 * Lists the quick time choices with German labels that toString returns; their order must stay,
 * since the ordinals are passed on.
 */
package de.evlator.gong.model;

/** The time choices of the time and date pickers; the ordinals travel in intents as "timeHint". */
public enum Time {
	Now("Jetzt"),
	Soon("Gleich"),
	PrimeTime("20:15"),
	NightTime("22:00"),
	Today("Heute"),
	Tomorrow("Morgen"),
	DayAfterTomorrow("Übermorgen"),
	Yesterday("Gestern"),
	OtherDate("Anderer Tag"),
	OtherDateTime("Andere Zeit");

	private final String aLabel;

	Time(final String pLabel) {
		aLabel = pLabel;
	}

	@Override
	public String toString() {
		return aLabel;
	}
}
