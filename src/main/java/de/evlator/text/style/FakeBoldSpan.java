/*
 * Sets the paint's fake-bold flag for both measuring and drawing, so measured line widths match
 * the thickened glyphs that are drawn.
 */
package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the text it covers thickened, for typefaces that have no bold face.
 */
public class FakeBoldSpan extends MetricAffectingSpan {

	@Override
	public void updateMeasureState(final TextPaint paint) {
		paint.setFakeBoldText(true);
	}

	@Override
	public void updateDrawState(final TextPaint paint) {
		paint.setFakeBoldText(true);
	}

}
