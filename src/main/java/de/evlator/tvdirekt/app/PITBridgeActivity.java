/*
 * Passes the URL this activity was started with, minus its first six characters, to the registered
 * PIT callback, then finishes without showing anything.
 */
package de.evlator.tvdirekt.app;

import android.net.Uri;
import android.os.Bundle;

import de.evlator.gong.ui.GenericWebViewClient;

public class PITBridgeActivity extends AbstractPhoneKlackActivity {

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		// Inform PIT to open the page
		GenericWebViewClient.AbstractPITCallback lCallback = GenericWebViewClient.getInstance().getPITCallback(); 
		Uri lData = getIntent() != null ? getIntent().getData() : null;
		String lUrl = lData != null ? lData.toString() : null;
		// The length check keeps substring(6) from throwing on short data.
		if (lCallback != null && lUrl != null && lUrl.length() >= 6)
			lCallback.onPITUrl(this, null, lUrl.substring(6));

		finish();
	}

}
