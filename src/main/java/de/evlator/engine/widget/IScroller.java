/*
 * Gives the engine one set of scroll calls, so its code can drive either scroller without knowing
 * which one is behind it; fling takes a start, a velocity, bounds and an overscroll range for each
 * axis.
 */
package de.evlator.engine.widget;

/**
 * The scrolling calls the engine makes, served by {@link Scroller} and {@link OverScroller}.
 */
public interface IScroller
{
	boolean computeScrollOffset();

	void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

	void forceFinished(boolean finished);

	int getCurrX();

	int getCurrY();

	void startScroll(int startX, int startY, int dx, int dy, int duration);
}
