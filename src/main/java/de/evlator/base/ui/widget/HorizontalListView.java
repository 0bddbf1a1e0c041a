/*
 * A list view built on AbstractOrientationListView that lays out its items horizontally. Its only
 * behaviour is answering getOrientation with LinearLayout.HORIZONTAL, and every constructor chains
 * to the three-argument one.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

import de.evlator.ui.AbstractOrientationListView;

public class HorizontalListView<T extends Adapter> extends AbstractOrientationListView<T> {
    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getOrientation() {
        return LinearLayout.HORIZONTAL;
    }
}
