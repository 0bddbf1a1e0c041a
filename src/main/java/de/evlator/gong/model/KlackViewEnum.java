/*
 * Lists the app's views with their German labels, which toString returns.
 */
package de.evlator.gong.model;

/** The app's views; the ordinals are the klackView values of the layouts. */
public enum KlackViewEnum {
	/**
	 * New constants belong at the end, since moving one changes the ordinals of those after it.
	 */
	program("Programm"),
	sender("Sender"),
	highlights("Tagestipps"),
	impressum("Impressum"),
	tvplaner("TV-Planer"),
	search("Suche"),
	overview("Übersicht"),
	settings("Einstellungen"),
	detail("Details"),
	magazine("Magazin"),
	mychannels("Meine Sender"),
	startup("Startansicht"),
	profile("Profil"),
	subscription("Abo"),
	kiosk("Kiosk"),
	privacy("Datenschutz"),
	genres("Genres"),
	alarm("Erinnerung"),
	contact("Kontakt");

	/** label resource; 0 means toString() is the label */
	public final int textResId = 0;

	/**
	 * textResId is set to 0 in its declaration, so every constant shows this label through
	 * toString.
	 */
	private final String aLabel;

	KlackViewEnum(final String pLabel) {
		aLabel = pLabel;
	}

	@Override
	public String toString() {
		return aLabel;
	}
}
