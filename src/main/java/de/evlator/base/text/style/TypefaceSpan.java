/*
 * Span that sets one typeface on the paint for both measuring and drawing, so line widths are
 * computed with the same font that is drawn.
 */
package de.evlator.base.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan
extends
	MetricAffectingSpan
{

	private Typeface aTypeface;

	public TypefaceSpan(Typeface pTypeface)
	{
		super();

		aTypeface = pTypeface;
	}

	@Override
	public void updateMeasureState(TextPaint p)
	{
		p.setTypeface(aTypeface);
	}

	@Override
	public void updateDrawState(TextPaint tp)
	{
		tp.setTypeface(aTypeface);
	}

}
