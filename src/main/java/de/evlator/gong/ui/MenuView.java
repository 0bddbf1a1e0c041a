/*
 * A LinearLayout that adds nothing beyond its two constructors, one for code and one for inflation
 * from layout XML.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A group of menu buttons; the screen marks it selected while one of its buttons is.
 */
public class MenuView extends LinearLayout {

	public MenuView(final Context pContext) {
		super(pContext);
	}

	public MenuView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}
}
