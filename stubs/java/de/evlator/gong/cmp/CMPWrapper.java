// Stand-in for the consent management platform (CMP) wrapper: the consent tool is an outside
// service that is not rebuilt. Showing it logs the request only; no consent dialog appears.
package de.evlator.gong.cmp;

import android.app.Activity;
import android.util.Log;

public final class CMPWrapper {

	private CMPWrapper() {
	}

	public static void showConsentToolSdk(final Activity pActivity) {
		Log.i("CMPWrapper", "consent tool requested by " + (pActivity != null ? pActivity.getClass().getSimpleName() : null) + " (stand-in: not shown)");
	}
}
