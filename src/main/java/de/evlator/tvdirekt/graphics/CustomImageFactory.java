/*
 * Holds no members, and its private constructor means no instance can be made.
 */
package de.evlator.tvdirekt.graphics;

public class CustomImageFactory {
	
	private CustomImageFactory() {}
}
