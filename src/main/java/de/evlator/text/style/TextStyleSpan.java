/*
 * Overrides the typeface, and optionally the text size and colour, on the paint of the covered
 * text. The measuring step applies only the settings that change metrics. The drawing step reuses
 * it and adds the colour, which needs no remeasure.
 */
package de.evlator.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the typeface and, where given, the colour and the text size (in pixels) of the text it
 * covers.
 */
public class TextStyleSpan extends MetricAffectingSpan {

	private final Typeface typeface;
	/**
	 * Boxed so that null can mean "no colour given", since every int is a valid ARGB value.
	 */
	private final Integer color;
	private final float size;

	/**
	 * A null typeface leaves the paint's own typeface in place.
	 */
	public TextStyleSpan(final Typeface typeface) {
		this(typeface, null, 0f);
	}

	public TextStyleSpan(final Typeface typeface, final int color) {
		this(typeface, Integer.valueOf(color), 0f);
	}

	public TextStyleSpan(final Typeface typeface, final int color, final float size) {
		this(typeface, Integer.valueOf(color), size);
	}

	private TextStyleSpan(final Typeface typeface, final Integer color, final float size) {
		super();
		this.typeface = typeface;
		this.color = color;
		this.size = size;
	}

	@Override
	public void updateMeasureState(final TextPaint paint) {
		if (typeface != null) {
			paint.setTypeface(typeface);
		}
		// A size of 0, as the shorter constructors pass, keeps the inherited size; only positive
		// sizes are applied.
		if (size > 0f) {
			paint.setTextSize(size);
		}
	}

	@Override
	public void updateDrawState(final TextPaint paint) {
		updateMeasureState(paint);
		if (color != null) {
			paint.setColor(color);
		}
	}

}
