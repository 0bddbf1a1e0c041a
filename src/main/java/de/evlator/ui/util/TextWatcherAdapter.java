/*
 * Gives all three TextWatcher callbacks empty bodies, so an instance added as a listener reacts to
 * nothing until a subclass overrides a callback.
 */
package de.evlator.ui.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that does nothing, so a subclass overrides only the callbacks it needs.
 */
public class TextWatcherAdapter implements TextWatcher {

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}

}
