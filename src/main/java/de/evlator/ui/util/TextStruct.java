/*
 * Stores the text and, for each kept line, its start offset and trimmed end offset, taken once
 * from a StaticLayout in update. The draw and append methods then only slice the text by those
 * offsets. When lines are dropped and fading is asked for, the last line is refilled by character
 * count up to the full width and drawn with a gradient that fades its right end to transparent.
 * lineCount is both the size of the line arrays and the flag that a new layout is needed.
 */
package de.evlator.ui.util;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Holds a text broken into lines for drawing it line by line. A text cut at the line limit may
 * instead run on to the right edge on its last line and fade out there.
 */
public class TextStruct {

	private String text;
	private int[] starts = new int[0];
	private int[] ends = new int[0];
	/**
	 * -1 differs from 0: 0 means the text was laid out and has no lines to draw.
	 */
	private int lineCount = -1;
	private boolean fadeLastLine;
	private float fadeStrength;

	/**
	 * The number of lines, or -1 after {@link #clear()} (and before the first update), which
	 * tells that the text must be laid out again.
	 */
	public int getLineCount() {
		return lineCount;
	}

	public void clear() {
		lineCount = -1;
	}

	/**
	 * Breaks the text into lines of at most width pixels, keeping at most maxLines. With fade, a text
	 * that goes on beyond the last kept line fills that line up to the width and fades out over
	 * fadeStrength pixels at its end.
	 */
	public void update(final String text, final int width, final int maxLines, final boolean fade, final float fadeStrength,
	        final TextPaint paint) {

		// The text and strength are stored even on the empty path below; lineCount 0 then makes
		// every draw and append do nothing.
		this.text = text;
		this.fadeStrength = fadeStrength;
		fadeLastLine = false;

		if (text == null || text.length() == 0 || width <= 0 || maxLines <= 0) {
			lineCount = 0;
			return;
		}

		// Only the line offsets of this layout are used, not its positions; drawText places the
		// lines itself.
		final StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		final int count = Math.min(layout.getLineCount(), maxLines);
		starts = new int[count];
		ends = new int[count];
		for (int i = 0; i < count; i++) {
			starts[i] = layout.getLineStart(i);
			// StaticLayout keeps the trailing space and the newline in a line's range. For "ab
			// \ncd" the first line ends at 4 and is trimmed to 2.
			ends[i] = trimEnd(text, starts[i], layout.getLineEnd(i));
		}

		// Refilling happens only when lines were actually dropped and fading was requested.
		if (count < layout.getLineCount() && fade) {
			final int last = count - 1;
			// The last line is refilled only up to the end of its paragraph, never across a
			// newline.
			int lineEnd = text.indexOf('\n', starts[last]);
			if (lineEnd < 0) {
				lineEnd = text.length();
			}
			// breakText counts how many characters from the line start fit in width pixels, so the
			// line is cut mid-word right at the edge instead of at a word break.
			ends[last] = starts[last] + paint.breakText(text, starts[last], lineEnd, true, width, null);
			// With a strength of 0 the line is still refilled but is drawn without the fade.
			fadeLastLine = fadeStrength > 0;
		}
		lineCount = count;
	}

	/**
	 * Draws every line, the first with its baseline at y and each further one lineHeight below.
	 */
	public void drawText(final Canvas canvas, final float x, final float y, final float lineHeight, final TextPaint paint) {
		for (int i = 0; i < lineCount; i++) {
			drawLine(canvas, x, y + i * lineHeight, i, paint);
		}
	}

	public void drawLine(final Canvas canvas, final float x, final float y, final int line, final TextPaint paint) {
		if (line < 0 || line >= lineCount) {
			return;
		}

		if (fadeLastLine && line == lineCount - 1) {
			final float right = x + paint.measureText(text, starts[line], ends[line]);
			final int color = paint.getColor();
			final Shader shader = paint.getShader();
			// The gradient runs from the paint's color to the same color with alpha 0 over the
			// last fadeStrength pixels, starting no further left than x. With x 0, a text end at
			// 300 and a strength of 40, the fade runs from 260 to 300; CLAMP keeps the full color
			// to its left.
			paint.setShader(new LinearGradient(Math.max(x, right - fadeStrength), 0, right, 0, color, color & 0x00FFFFFF,
			        Shader.TileMode.CLAMP));
			canvas.drawText(text, starts[line], ends[line], x, y, paint);
			// The caller's shader is put back because the paint is shared with the caller.
			paint.setShader(shader);
		} else {
			canvas.drawText(text, starts[line], ends[line], x, y, paint);
		}
	}

	/**
	 * Appends the text of the line, without its trailing spaces, to the builder.
	 */
	public void appendTo(final StringBuilder builder, final int line) {
		if (line >= 0 && line < lineCount) {
			builder.append(text, starts[line], ends[line]);
		}
	}

	/**
	 * The end moves left over whitespace but never past start, so a line of only spaces becomes
	 * empty.
	 */
	private static int trimEnd(final String text, final int start, int end) {
		while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return end;
	}

}
