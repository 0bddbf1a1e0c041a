/*
 * Callback taking a part code and a url for each loaded part.
 */
package de.evlator.gong.model;

/** Told when a part of the session data has been loaded; what names the part (1176: genres). */
public interface ISubProcessListener {
	void onSubProcessUpdate(int what, String url);
}
