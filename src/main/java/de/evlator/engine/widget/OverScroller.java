package de.evlator.engine.widget;

import android.content.Context;
import android.view.animation.Interpolator;

/**
 * Diese Klasse erweitert android.widget.OverScroller um alle Schnittstellen,
 * die Engine im Zusammenhang mit Scrolling verlangt und implementiert diese durch Vererbung.
 */
public class OverScroller extends android.widget.OverScroller
	implements IScroller
{
	/**
	 * Bounce coefficients and flywheel go straight to android.widget.OverScroller, which already
	 * provides the overscroll fling that IScroller asks for.
	 */
	public OverScroller(Context pContext, Interpolator lInterpolator, float pBounceCoefficientX, float pBounceCoefficientY, boolean pFlywheel)
	{
		super(pContext, lInterpolator, pBounceCoefficientX, pBounceCoefficientY, pFlywheel);
	}

	public OverScroller(Context pContext, Interpolator pInterpolator, float pBounceCoefficientX, float pBounceCoefficientY)
	{
		super(pContext, pInterpolator, pBounceCoefficientX, pBounceCoefficientY);
	}

	public OverScroller(Context pContext, Interpolator pInterpolator)
	{
		super(pContext, pInterpolator);
	}

	public OverScroller(Context pContext)
	{
		super(pContext);
	}
}
