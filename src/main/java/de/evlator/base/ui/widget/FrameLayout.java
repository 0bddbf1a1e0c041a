/*
 * Lets a style or layout set a gravity that becomes the default gravity of every child's layout
 * params. The constructor reads android:gravity into aGravity, which stays -1 when the attribute
 * is absent. The three layout-param factories then copy that value onto the params they produce.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import de.evlator.ui.util.ViewUtil;

import java.util.Arrays;

/**
 * This class should be used instead of {@link android.widget.FrameLayout} and pls add the following code to a style which derives
 * from a Widget.FrameLayout style:
 * <style name="MyFrameLayout" parent="android:Widget.FrameLayout">
 * <item name="android:gravity">center_horizontal</item>
 * </style>
 */
public class FrameLayout extends android.widget.FrameLayout {

    /**
     * obtainStyledAttributes expects the attribute array sorted ascending. That is why the static
     * block sorts it and finds the index by binary search, which gives 0 for this one-entry array.
     */
    private static final int[] STYLEABLE_FrameLayout = new int[] { android.R.attr.gravity };

    private static final int STYLEABLE_FrameLayout_android_gravity;

    static {
        Arrays.sort(STYLEABLE_FrameLayout);

        int index;

        index = Arrays.binarySearch(STYLEABLE_FrameLayout, android.R.attr.gravity);
        STYLEABLE_FrameLayout_android_gravity = index;
    }

    private int aGravity = -1;

    public FrameLayout(Context context) {
        this(context, null);
    }

    public FrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, STYLEABLE_FrameLayout, 0, 0);
        final int n = a.getIndexCount();

        // getIndex returns only attributes that are actually present, so aGravity stays -1 when no
        // gravity is set.
        for (int i = 0; i < n; i++) {
            final int index = a.getIndex(i);
            if (index == STYLEABLE_FrameLayout_android_gravity) {
                aGravity = a.getInt(index, -1);
            }
        }

        a.recycle();

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        LayoutParams params = super.generateDefaultLayoutParams();

        params.gravity = aGravity;

        return params;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        final LayoutParams params = super.generateLayoutParams(attrs);

        // -1 is the value FrameLayout.LayoutParams holds when the child declares no
        // layout_gravity, so a gravity set on the child itself wins here.
        if (params.gravity == -1) {
            params.gravity = aGravity;
        }

        return params;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Unlike the attribute-based overload, this one overwrites any gravity the converted
        // params carried.
        ViewGroup.LayoutParams params = super.generateLayoutParams(p);

        ((LayoutParams)params).gravity = aGravity;

        return params;
    }
}
