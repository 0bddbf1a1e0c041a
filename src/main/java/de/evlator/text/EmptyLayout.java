/*
 * A single shared zero-width BoringLayout of the empty string, built once with a default paint and
 * empty metrics, for views that need a layout but nothing to draw.
 */
package de.evlator.text;

import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;

/**
 * A layout of no text that draws nothing; one shared instance stands for "laid out, nothing to
 * show".
 */
public final class EmptyLayout extends BoringLayout {

	public static final EmptyLayout INSTANCE = new EmptyLayout();

	private EmptyLayout() {
		super("", new TextPaint(), 0, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, new BoringLayout.Metrics(), false);
	}

}
