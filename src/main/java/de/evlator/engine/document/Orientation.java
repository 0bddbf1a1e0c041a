package de.evlator.engine.document;

import android.content.res.Configuration;

/**
 * Alle Orientation für die Seiten.
 * Die Werte entsprechen den Orientations von Android.
 * 
 * @see #PORTRAIT
 * @see #LANDSCAPE
 * @see Direction
 */
public enum Orientation {

	/**
	 * Portrait format.
	 * 
	 * @see #LANDSCAPE
	 * @see Direction#VERTICAL
	 */
	PORTRAIT, 

	/**
	 * Landscape format.
	 * 
	 * @see #PORTRAIT
	 * @see Direction#HORIZONAL
	 */
	LANDSCAPE;
	
	/**
	 * Orientation by value of flag.
	 * 
	 * @return null wenn keine Orientation gefunden wurde.
	 */
	public static Orientation valueOf(final int value) {
		// Maps android.content.res.Configuration orientation constants. Every other value, such as
		// undefined or square, gives null.
		if (value == Configuration.ORIENTATION_LANDSCAPE) {
			return LANDSCAPE;
		}
		
		if (value == Configuration.ORIENTATION_PORTRAIT) {
			return PORTRAIT;
		}
		
		return null;
	}
}
