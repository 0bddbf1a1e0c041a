/*
 * Both helpers work on Android text layouts. layout builds a full StaticLayout, counts how many
 * lines fit the height and, if lines are dropped, rebuilds it from the kept text plus a one-line
 * ellipsized rest. reflow and strip form a pair: reflow adds a marker span over a line range, and
 * strip removes every marker again.
 */
package de.evlator.ui.util;

import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.UpdateLayout;

/**
 * Lays out text into a box with an ellipsis on the last line that fits, and makes dynamic layouts
 * recompute a range of lines.
 */
public final class TextLayoutHelper {

	/** The ellipsis put where text is cut. */
	public static final String ELLIPSIS_SEQ = "\u2026";

	private TextLayoutHelper() {
	}

	/**
	 * Lays out the text at the given width and keeps only the lines that fit the height; the last
	 * kept line ends with {@link #ELLIPSIS_SEQ} when text was cut. Returns null when the width is not
	 * positive, the text is empty or not even the first line fits the height.
	 */
	public static Layout layout(final CharSequence text, final TextPaint paint, final int width, final int height,
	        final Layout.Alignment alignment, final float spacingMult, final float spacingAdd, final boolean includePad) {

		if (text == null || text.length() == 0 || width <= 0) {
			return null;
		}

		final StaticLayout full = new StaticLayout(text, paint, width, alignment, spacingMult, spacingAdd, includePad);
		int lines = 0;
		// This counts the lines whose bottom lies within the height. With line bottoms of 20, 40
		// and 60 and a height of 50, two lines are kept.
		while (lines < full.getLineCount() && full.getLineBottom(lines) <= height) {
			lines++;
		}

		if (lines == 0) {
			return null;
		} else if (lines == full.getLineCount()) {
			return full;
		}

		// The rest of the text from the last kept line on is cut to one line with the ellipsis.
		final int lastStart = full.getLineStart(lines - 1);
		// Newlines become spaces so that the whole rest is ellipsized as one line. toString drops
		// the spans of the rest, while the builder below keeps the spans of the kept lines.
		final String rest = text.subSequence(lastStart, text.length()).toString().replace('\n', ' ');
		final SpannableStringBuilder cut = new SpannableStringBuilder(text, 0, lastStart);
		CharSequence last = TextUtils.ellipsize(rest, paint, width, TextUtils.TruncateAt.END);
		// TextUtils.ellipsize returns an empty string when not even the ellipsis fits the width,
		// so the bare ellipsis is used instead.
		if (last.length() == 0) {
			last = ELLIPSIS_SEQ;
		}
		cut.append(last);

		return new StaticLayout(cut, paint, width, alignment, spacingMult, spacingAdd, includePad);
	}

	/**
	 * Makes a layout over a Spannable text recompute the lines firstLine to lastLine (both clamped
	 * to the layout's lines), so its line breaks follow spans and text that were changed after it
	 * was built. The lines are marked with a span that {@link #strip(Layout)} removes again. Unless
	 * forced, only a range that holds a line wider than the layout, measured with the paint, is
	 * recomputed.
	 */
	public static <T extends Layout> T reflow(final T layout, final int firstLine, final int lastLine, final TextPaint paint,
	        final boolean force) {

		final CharSequence text = layout.getText();
		if (!(text instanceof Spannable) || layout.getLineCount() == 0) {
			return layout;
		}

		final int first = Math.max(0, Math.min(firstLine, layout.getLineCount() - 1));
		final int last = Math.max(first, Math.min(lastLine, layout.getLineCount() - 1));
		final int start = layout.getLineStart(first);
		final int end = layout.getLineEnd(last);

		boolean overflow = force;
		// The scan stops at the first line wider than the layout. With force it does not run at
		// all.
		for (int i = first; i <= last && !overflow; i++) {
			overflow = Layout.getDesiredWidth(text, layout.getLineStart(i), layout.getLineEnd(i), paint) > layout.getWidth();
		}

		// An empty range gets no span. A StaticLayout does not watch its spans, so for one the
		// span changes nothing except the text.
		if (overflow && start < end) {
			// A dynamic layout recomputes the range of every added span that updates the layout.
			((Spannable) text).setSpan(new ReflowMark(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return layout;
	}

	/**
	 * Removes the marks that {@link #reflow} left in the layout's text and returns the layout.
	 */
	public static <T extends Layout> T strip(final T layout) {
		final CharSequence text = layout.getText();
		if (text instanceof Spannable) {
			final Spannable spannable = (Spannable) text;
			// Only ReflowMark spans are removed; other spans in the text stay.
			for (final ReflowMark mark : spannable.getSpans(0, spannable.length(), ReflowMark.class)) {
				spannable.removeSpan(mark);
			}
		}
		return layout;
	}

	/**
	 * The class has no members. Implementing UpdateLayout is what makes a dynamic layout react to
	 * the span.
	 */
	private static final class ReflowMark implements UpdateLayout {
	}

}
