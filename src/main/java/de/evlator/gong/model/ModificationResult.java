/*
 * Example: LimitReached, ordinal 2, is sent as result code 3.
 */
package de.evlator.gong.model;

/** Outcome of a TV-planner change; ordinal + 1 is the result code of the progress activities. */
public enum ModificationResult {
	Added, Removed, LimitReached, Failure
}
