/*
 * Declares one method, foo, with no parameters or result, for implementing activities.
 */
package de.evlator.util;

/**
 * Marks an activity that shows nothing of its own (it only passes an intent on), so it never
 * counts as the activity in front.
 */
public interface IHiddenActivity {

	void foo();
}
