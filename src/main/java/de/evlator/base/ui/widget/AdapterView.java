package de.evlator.base.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;

import de.evlator.ui.util.ViewUtil;

/**
 * Applies the app's ViewUtil.parseAttributes (adapter "Session:&lt;method&gt;", onItem* handlers) to every subclass
 * right after the platform constructor runs.
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T> {

    public AdapterView(final Context pContext) {
        this(pContext, null);
    }

    public AdapterView(final Context pContext, final AttributeSet pAttr) {
        this(pContext, pAttr, 0);
    }

    public AdapterView(final Context pContext, final AttributeSet pAttr, final int pDefStyle) {
        super(pContext, pAttr, pDefStyle);

        ViewUtil.parseAttributes(this, pAttr, pDefStyle);
    }

}
