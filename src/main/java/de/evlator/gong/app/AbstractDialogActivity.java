/*
 * Base for the dialog-style activities: it drops the window title and keeps one cancelable flag
 * that both the back key and touches outside the window obey. A subclass that calls
 * setCancelable(false) can then only close through its own finish call.
 */
package de.evlator.gong.app;

import android.os.Bundle;
import android.view.Window;

import de.evlator.gong.model.session.SessionHandler;

/**
 * Base of the small blocking progress dialogs: no title, and setCancelable decides whether back
 * or a touch outside closes it (as RESULT_CANCELED).
 */
public abstract class AbstractDialogActivity extends AbstractActivity {

	private boolean aCancelable = true;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		// Requested before super.onCreate, so the feature is set before the base installs any
		// content.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(pSavedInstanceState);
	}

	public void setCancelable(final boolean pCancelable) {
		aCancelable = pCancelable;
		// Keeps touch-outside closing in step with the flag that onBackPressed checks.
		setFinishOnTouchOutside(pCancelable);
	}

	public boolean isCancelable() {
		return aCancelable;
	}

	@Override
	public void onBackPressed() {
		if (aCancelable) {
			super.onBackPressed();
		}
	}

	protected SessionHandler getSessionHandler() {
		return SessionHandler.getInstance();
	}
}
