/*
 * Lets a drag offer its payload under integer type keys, read per type.
 */
package de.evlator.ui.dnd;

/**
 * What is dragged, offered under one or more numeric types.
 */
public interface DragData {

	boolean hasType(int type);

	/** The data of that type. */
	Object getData(int type);

}
