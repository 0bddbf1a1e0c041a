/*
 * Implementers report the smallest width and height they accept, for layouts that shrink them.
 */
package de.evlator.ui;

/**
 * A view that tells the minimum size it can be shrunk to; it draws its content cut down when it
 * gets only that size.
 */
public interface IViewMinSizeCompat {

	int getMinimumWidthCompat();

	int getMinimumHeightCompat();

}
