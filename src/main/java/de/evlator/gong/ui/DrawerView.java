/*
 * A frame that is simply shown or hidden: being open means VISIBLE, and it begins GONE.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that opens over the screen (a menu of genres, groups, times or days): open shows it,
 * close hides it, toggle switches. It starts closed.
 */
public class DrawerView extends FrameLayout {

	public DrawerView(final Context pContext) {
		this(pContext, null);
	}

	public DrawerView(final Context pContext, final AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public DrawerView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		// Closed from the start, whether built in code or inflated.
		setVisibility(View.GONE);
	}

	public boolean isDrawerOpen() {
		// INVISIBLE counts as closed too, since only VISIBLE is open.
		return getVisibility() == View.VISIBLE;
	}

	public void openDrawer() {
		setVisibility(View.VISIBLE);
		// Raised above its siblings, so the open panel covers content added after it.
		bringToFront();
	}

	public void closeDrawer() {
		setVisibility(View.GONE);
	}

	public void toggleDrawer() {
		if (isDrawerOpen()) {
			closeDrawer();
		}
		else {
			openDrawer();
		}
	}
}
