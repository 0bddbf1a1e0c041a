/*
 * Exposes the three standard Android view constructors, each passing its arguments unchanged to
 * the matching AbstractEngineView constructor, and adds no behavior of its own.
 */
package de.evlator.engine.widget;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.engine.internal.AbstractEngineView;

public class EngineView extends AbstractEngineView {

	public EngineView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}

	public EngineView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public EngineView(final Context pContext) {
		super(pContext);
	}
}
