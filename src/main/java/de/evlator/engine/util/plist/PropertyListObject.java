/*
 * Typed views of a plist root, so callers need no cast.
 */
package de.evlator.engine.util.plist;

public interface PropertyListObject {

	public Array getAsArray();

	public Dictionary getAsDictionary();
}
