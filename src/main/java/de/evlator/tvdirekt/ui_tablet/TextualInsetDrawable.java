/*
 * An InsetDrawable that draws one line of white, bold, centred text in the inset band above or
 * below the wrapped drawable. The constructor fixes the text size at two-thirds of the text-side
 * inset, measures the text height and keeps the leftover padding. onBoundsChange turns these into
 * a baseline each time the bounds change, and draw paints the text over the inset drawable.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextPaint;

public class TextualInsetDrawable extends InsetDrawable {

	final TextPaint aPaint;
	final String aText;
	Rect aBounds = new Rect();
	int aTextHeight, aTextPad, aTextBottomPos;
	final boolean aTextOnTop;

	/**
	 * Insets the text side twice as much as the others to leave room for the text.
	 */
	public TextualInsetDrawable(Context context, Drawable dr, int insetAll, boolean textOnTop, String text) {
		this(context, dr, //
			insetAll, //
			textOnTop ? insetAll * 2 : 0, //
			insetAll, //
			textOnTop ? 0 : insetAll * 2, //
			textOnTop,//
			text//
		);
	}

	/**
	 * 
	 * @see InsetDrawable#InsetDrawable(android.graphics.drawable.Drawable, int, int, int, int)
	 */
	public TextualInsetDrawable(Context context, Drawable dr, int insetLeft, int insetTop, int insetRight, int insetBottom, boolean textOnTop, String text) {
		super(dr, insetLeft, insetTop, insetRight, insetBottom);
		aTextOnTop = textOnTop;
		aText = text;
		aPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aPaint.setColor(0xffffffff);
		aPaint.setStyle(Paint.Style.FILL);
		aPaint.setTextAlign(Paint.Align.CENTER);
		// Example: a text-side inset of 30 gives a text size of 20.
		aPaint.setTextSize((textOnTop ? insetTop : insetBottom) / 1.5f);
		final Rect r = new Rect();
		aPaint.getTextBounds(text, 0, text.length(), r);
		aTextHeight = (int)Math.ceil(r.height());
		// Example: inset 30 with a measured text height of 14 leaves a padding of 16, and a taller
		// text leaves 0.
		aTextPad = Math.max(0, (textOnTop ? insetTop : insetBottom) - aTextHeight);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if(aText != null && !aText.isEmpty()) {
			canvas.drawText(//
				aText,//
				aBounds.width() / 2,//
				aTextBottomPos,//
				aPaint//
			);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		aBounds.set(bounds);
		// Example: text height 14 and padding 16 put a top baseline at 30. A bottom baseline sits
		// 16 / 3 * 2 = 10 (integer division) above the bottom edge.
		aTextBottomPos = aTextOnTop ? (aTextHeight + aTextPad) : (aBounds.height() - aTextPad / 3 * 2);
		super.onBoundsChange(bounds);
	}
}
