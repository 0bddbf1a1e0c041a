/*
 * Checks TextLayoutHelper and TextStruct using one paint and a width measured from it. layout
 * keeps the lines that fit a height and ellipsizes the last one. reflow and strip add and remove
 * UpdateLayout spans on a DynamicLayout's text. TextStruct cuts at a line limit. The assertions
 * compare line counts, prefixes and widths, never fixed break positions, so any host font passes.
 */
package de.evlator.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.UpdateLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Line breaking needs real text measuring, hence the native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutHelperTest {

	/**
	 * Needs more than two lines at width(). Its words are parted by single spaces, which the last
	 * test relies on when it joins lines with one space.
	 */
	private static final String TEXT = "Das Erste zeigt heute Abend einen langen Spielfilm mit vielen Wiederholungen am Wochenende";

	/** About 25 characters wide, whatever the text measuring of the host. */
	private static int width(final TextPaint paint) {
		// The cast drops the fraction, so the width never exceeds that of those 25 characters.
		return (int) paint.measureText(TEXT.substring(0, 25));
	}

	private static TextPaint paint() {
		final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setTextSize(20f);
		return paint;
	}

	@Test
	public void layoutKeepsTheLinesThatFitAndEllipsizesTheLast() {
		final TextPaint paint = paint();
		final int w = width(paint);
		// A height of 10000 leaves every line in, which gives the uncut line bottoms that the
		// later heights use.
		final Layout full = TextLayoutHelper.layout(TEXT, paint, w, 10000, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		assertTrue(full.getLineCount() > 2);
		assertEquals(TEXT, full.getText().toString());

		final Layout cut = TextLayoutHelper.layout(TEXT, paint, w, full.getLineBottom(1), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		assertEquals(2, cut.getLineCount());
		assertTrue(cut.getText().toString().endsWith(TextLayoutHelper.ELLIPSIS_SEQ));
		assertTrue(cut.getLineWidth(1) <= w);

		// not even one line fits, or no width or text
		assertNull(TextLayoutHelper.layout(TEXT, paint, w, full.getLineBottom(0) - 1, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false));
		assertNull(TextLayoutHelper.layout(TEXT, paint, 0, 1000, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false));
		assertNull(TextLayoutHelper.layout("", paint, w, 1000, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false));
	}

	@Test
	public void reflowMarksTheLinesAndStripRemovesTheMarks() {
		final SpannableStringBuilder sb = new SpannableStringBuilder(TEXT);
		final TextPaint paint = paint();
		final int w = width(paint);
		DynamicLayout layout = new DynamicLayout(sb, paint, w, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		final int lines = layout.getLineCount();

		// Forced, reflow must add exactly one UpdateLayout span and, at the same width, keep the
		// line count.
		layout = TextLayoutHelper.reflow(layout, 0, 99, paint, true);
		assertEquals(1, sb.getSpans(0, sb.length(), UpdateLayout.class).length);
		assertEquals(lines, layout.getLineCount());

		layout = TextLayoutHelper.strip(layout);
		assertEquals(0, sb.getSpans(0, sb.length(), UpdateLayout.class).length);
		// the layout still follows its text
		sb.append(" und noch mehr Text am Ende");
		assertTrue(layout.getLineCount() > lines);

		// unforced, lines that fit are left alone
		TextLayoutHelper.reflow(layout, 0, 1, paint, false);
		assertEquals(0, sb.getSpans(0, sb.length(), UpdateLayout.class).length);
	}

	@Test
	public void textStructCutsAtTheLineLimitAndRunsTheFadedLineToTheWidth() {
		final TextPaint paint = paint();
		final int w = width(paint);
		final TextStruct struct = new TextStruct();
		assertTrue(struct.getLineCount() < 0);

		struct.update(TEXT, w, 2, true, 20f, paint);
		assertEquals(2, struct.getLineCount());
		final StringBuilder first = new StringBuilder();
		struct.appendTo(first, 0);
		assertTrue(TEXT.startsWith(first.toString()));
		assertTrue(paint.measureText(first.toString()) <= w);

		// the last line runs on into the words that did not fit, up to the width
		final StringBuilder last = new StringBuilder();
		struct.appendTo(last, 1);
		final String rest = TEXT.substring(first.length()).trim();
		assertTrue(rest.startsWith(last.toString()));
		assertTrue(paint.measureText(last.toString()) <= w);
		// One more character would overflow w, so the last line is filled to the width, even in
		// the middle of a word.
		assertTrue(paint.measureText(rest.substring(0, last.length() + 1)) > w);

		struct.drawText(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)), 0f, 20f, 24f, paint);
		// drawText must leave no shader on the caller's paint.
		assertNull(paint.getShader());

		struct.clear();
		assertTrue(struct.getLineCount() < 0);

		// With no line limit every word is kept, and the lines joined by single spaces give TEXT
		// back.
		struct.update(TEXT, w, Integer.MAX_VALUE, false, 0f, paint);
		final StringBuilder all = new StringBuilder();
		for (int i = 0; i < struct.getLineCount(); i++) {
			struct.appendTo(all, i);
			all.append(' ');
		}
		assertEquals(TEXT, all.toString().trim());
	}

}
