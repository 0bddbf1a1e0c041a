/*
 * Declares one method, foo, with no parameters or result, for implementing activities.
 */
package de.evlator.util;

/**
 * Marks an activity that floats above another one as a popup instead of covering the screen.
 */
public interface IFloatingActivity {

	void foo();
}
