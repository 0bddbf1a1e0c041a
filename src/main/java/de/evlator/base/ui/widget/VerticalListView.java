/*
 * Fixes the orientation of the shared list base class to vertical. All three constructors chain to
 * the three-argument one, which passes its arguments straight to that base class.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;

import de.evlator.ui.AbstractOrientationListView;

public class VerticalListView<T extends Adapter> extends AbstractOrientationListView<T> {

    public VerticalListView(Context context) {
        this(context, null);
    }

    public VerticalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getOrientation() {
        return android.widget.LinearLayout.VERTICAL;
    }
}
