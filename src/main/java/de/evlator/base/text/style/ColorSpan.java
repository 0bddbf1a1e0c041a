/*
 * Character span that draws its text in one int color, which can be changed later through
 * setColor.
 */
package de.evlator.base.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ColorSpan extends CharacterStyle
{

	private int aColor;

	public ColorSpan(int pColor)
	{
		super();

		aColor = pColor;
	}

	public int getColor()
	{
		return aColor;
	}

	public void setColor(int pColor)
	{
		aColor = pColor;
	}

	@Override
	public void updateDrawState(TextPaint p)
	{
		p.setColor(aColor);
	}

}
