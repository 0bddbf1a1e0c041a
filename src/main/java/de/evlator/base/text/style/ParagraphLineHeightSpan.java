/*
 * Line height span that sets each line to the given height. It splits the height between ascent
 * and descent in the font's own ratio and keeps the top and bottom padding.
 */
package de.evlator.base.text.style;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class ParagraphLineHeightSpan
implements
	LineHeightSpan
{

	private int aHeight;

	public ParagraphLineHeightSpan(int pHeight)
	{
		super();

		aHeight = pHeight;
	}

	public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm)
	{
		final int aAscent = fm.ascent - fm.top;
		// For example, with ascent -20, descent 5 and height 50, ascent becomes -20*50/25 = -40
		// and descent becomes -40+50 = 10.
		fm.ascent = fm.ascent * aHeight / (fm.descent - fm.ascent);
		fm.top = fm.ascent - aAscent;

		final int aDescent = fm.bottom - fm.descent;
		fm.descent = fm.ascent + aHeight;
		fm.bottom = fm.descent + aDescent;
	}

}
