package de.evlator.engine.widget;

import android.content.Context;
import android.view.animation.Interpolator;

/**
 * Diese Klasse erweitert android.widget.Scroller um alle Schnittstellen,
 * die Engine im Zusammenhang mit Scrolling verlangt und implementiert diese als Fallbacks.
 */
public class Scroller extends android.widget.Scroller
	implements IScroller
{
	/**
	 * Flywheel is handed to android.widget.Scroller; overscroll-specific IScroller calls are
	 * mapped onto plain Scroller behaviour, as fling below shows.
	 */
	public Scroller(Context pContext, Interpolator lInterpolator, boolean pFlywheel)
	{
		super(pContext, lInterpolator, pFlywheel);
	}

	public Scroller(Context pContext, Interpolator pInterpolator)
	{
		super(pContext, pInterpolator);
	}

	public Scroller(Context pContext)
	{
		super(pContext);
	}
	
	/**
	 * Pages outside minX..maxX / minY..maxY can never be reached by fling here, because the
	 * overscroll range is dropped.
	 */
	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY)
	{
		// Der einfache Scroller kennt kein Overscroll, overX/overY werden ignoriert.
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
	}
}
