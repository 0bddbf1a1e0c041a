/*
 * Span that copies every setting of one stored TextPaint into the paint used for measuring and for
 * drawing, replacing what earlier spans set.
 */
package de.evlator.base.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TextPaintSpan
extends
	MetricAffectingSpan
{

	private TextPaint aTextPaint;

	public TextPaintSpan(TextPaint pTextPaint)
	{
		super();

		aTextPaint = pTextPaint;
	}

	@Override
	public void updateMeasureState(TextPaint tp)
	{
		tp.set(aTextPaint);
	}

	@Override
	public void updateDrawState(TextPaint tp)
	{
		tp.set(aTextPaint);
	}

}
