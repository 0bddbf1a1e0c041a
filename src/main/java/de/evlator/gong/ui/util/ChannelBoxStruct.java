/*
 * Lays out and draws a channel name in a fixed box, using the line building and fading of
 * TextStruct. update must run before drawText. It picks the text size, keeps it in aTextSize and
 * builds the lines. drawText then reads aTextSize and the line count. Both methods change the
 * paint's size only for their own work, and drawText also changes its alignment; each puts these
 * back before returning.
 */
package de.evlator.gong.ui.util;

import android.graphics.Canvas;
import android.text.TextPaint;

import de.evlator.ui.util.TextStruct;

/**
 * A channel name fitted into a box: on one line at the normal text size when it fits the box
 * width, else at the small size on as many lines as the box height holds, the last one fading out
 * when the name goes on. Drawn centred in the box, whose top left is the canvas origin.
 */
public class ChannelBoxStruct extends TextStruct {

	private final float aTextSizeNormal;
	private final float aTextSizeSmall;
	private final float aBoxWidth;
	private final float aBoxHeight;
	private final float aPad;
	private final float aFadeStrength;
	private final float aLineHeightMultiplier;

	private float aTextSize;

	public ChannelBoxStruct(final float pTextSizeNormal, final float pTextSizeSmall, final float pBoxWidth, final float pBoxHeight,
	        final float pPad, final float pFadeStrength, final float pLineHeightMultiplier) {
		aTextSizeNormal = pTextSizeNormal;
		aTextSizeSmall = pTextSizeSmall;
		aBoxWidth = pBoxWidth;
		aBoxHeight = pBoxHeight;
		aPad = pPad;
		aFadeStrength = pFadeStrength;
		aLineHeightMultiplier = pLineHeightMultiplier;
	}

	/** Lays the name out for the box; the paint's text size is left as it was. */
	public void update(final String pName, final TextPaint pPaint) {
		final float size = pPaint.getTextSize();
		// The usable width is the box less the padding on both sides, rounded and never negative;
		// e.g. a 100 wide box with pad 8 gives 84.
		final int width = Math.max(0, Math.round(aBoxWidth - 2 * aPad));
		pPaint.setTextSize(aTextSizeNormal);
		// The name is measured at the normal size; a null name skips measuring and takes the
		// small-size branch.
		if (pName != null && pPaint.measureText(pName) <= width) {
			aTextSize = aTextSizeNormal;
			update(pName, width, 1, false, 0f, pPaint);
		}
		else {
			aTextSize = aTextSizeSmall;
			pPaint.setTextSize(aTextSizeSmall);
			// This is how many small-size lines fit the padded height, at least one; e.g. height
			// 60, pad 5, small size 10 and multiplier 1.2 give 50 / 12 = 4.16, cast down to 4
			// lines.
			final int lines = Math.max(1, (int) ((aBoxHeight - 2 * aPad) / (aTextSizeSmall * aLineHeightMultiplier)));
			update(pName, width, lines, true, aFadeStrength, pPaint);
		}
		pPaint.setTextSize(size);
	}

	/** Draws the lines centred in the box at the size chosen by update. */
	public void drawText(final Canvas pCanvas, final TextPaint pPaint) {
		final int lines = getLineCount();
		// With no lines laid out, the paint is left untouched.
		if (lines <= 0) {
			return;
		}
		final float size = pPaint.getTextSize();
		final android.graphics.Paint.Align align = pPaint.getTextAlign();
		pPaint.setTextSize(aTextSize);
		pPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
		final float lineHeight = aTextSize * aLineHeightMultiplier;
		final float top = (aBoxHeight - lines * lineHeight) / 2f;
		for (int i = 0; i < lines; i++) {
			final StringBuilder line = new StringBuilder();
			appendTo(line, i);
			// Each line is centred on its own measured width but never starts left of the pad, so
			// a line wider than the box begins at the pad.
			final float x = Math.max(aPad, (aBoxWidth - pPaint.measureText(line, 0, line.length())) / 2f);
			drawLine(pCanvas, x, top + (i + 1) * lineHeight - (lineHeight - aTextSize * 0.75f) / 2f, i, pPaint);
		}
		pPaint.setTextSize(size);
		pPaint.setTextAlign(align);
	}
}
