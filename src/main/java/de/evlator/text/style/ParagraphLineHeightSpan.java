/*
 * Stretches each line's ascent-to-descent span to the fixed height aHeight while keeping the
 * original gaps to top and bottom. The ascent is scaled in proportion: ascent -30 and descent 10
 * with height 60 give ascent -30*60/40 = -45 and descent -45+60 = 15.
 */
package de.evlator.text.style;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.LineHeightSpan;

public class ParagraphLineHeightSpan extends CharacterStyle implements LineHeightSpan {

	private final int aHeight;
	private int lastCalculatedAscentFallback = -1;

	public ParagraphLineHeightSpan(int height) {
		aHeight = height;
	}
	
	@Override
	public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
		int fiveLinesHeight = aHeight;
		int originalTop = fm.ascent - fm.top;

		// The reused ascent is -1 until some line with a nonzero font height has been measured.
		if ((fm.descent - fm.ascent) == 0) {
			// no font height to scale from, reuse the last computed ascent
			fm.ascent = lastCalculatedAscentFallback;
		} else {
			fm.ascent = fm.ascent * fiveLinesHeight / (fm.descent - fm.ascent);
			lastCalculatedAscentFallback = fm.ascent;
		}

		fm.top = fm.ascent - originalTop;
		int originalBottom = fm.bottom - fm.descent;
		fm.descent = fm.ascent + fiveLinesHeight;
		fm.bottom = fm.descent + originalBottom;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		// method fulfills superclass requirements
	}
}
