package de.evlator.base.ui.util;

/**
 * Views implementing this take over their own deep cleanup from Disposer.
 */
public interface Disposable {
	/**
	 * Unbinds this {@link View View}.
	 */
	void dispose();

	/**
	 * Empties this {@link View View}.
	 */
	void empty();
}
