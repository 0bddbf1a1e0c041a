/*
 * It only logs a debug line when constructed; it holds no state and offers no methods.
 */
package de.evlator.tvdirekt.model;

import de.evlator.engine.util.Log;

/**
 * Set up by the application before its base setup runs; the consent tool it belongs to
 * (de.evlator.gong.cmp.CMPWrapper) is an outside service, so there is nothing to configure.
 */
public class CmpHelper {

	public CmpHelper() {
		Log.d(this, "consent tool: no configuration needed");
	}
}
