/*
 * Forces one fixed pixel size on the paint for both measuring and drawing, so line height and
 * width follow that size.
 */
package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text size, in pixels, of the text it covers; a tiny size makes a line break take
 * almost no height.
 */
public class TextSizeSpan extends MetricAffectingSpan {

	private final float size;

	public TextSizeSpan(final float size) {
		super();
		this.size = size;
	}

	@Override
	public void updateMeasureState(final TextPaint paint) {
		paint.setTextSize(size);
	}

	@Override
	public void updateDrawState(final TextPaint paint) {
		paint.setTextSize(size);
	}

}
