/*
 * A plain view that can show itself in only one screen orientation. The chosen orientation is
 * stored in aOrientationVisibility. setOrientationVisibility applies it at once against the
 * current configuration, and onConfigurationChanged applies it again whenever the configuration
 * changes.
 */
package de.evlator.base.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import de.evlator.base.ui.util.IViewOrientationVisibility;
import de.evlator.base.ui.util.ViewUtil;

public class View extends android.view.View implements IViewOrientationVisibility {

    // 0 means visible in all orientations
    private int aOrientationVisibility = 0;

    public View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewUtil.parseAttributes(this, attrs);
    }

    public View(Context context) {
        this(context, null);
    }

    public View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (aOrientationVisibility != 0) {
            // The stored value uses the Configuration orientation constants, so a direct compare
            // decides; GONE also removes the view from the layout.
            if (aOrientationVisibility == newConfig.orientation) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
    }

    @Override
    public int getOrientationVisibility() {
        return aOrientationVisibility;
    }

    @Override
    public void setOrientationVisibility(int pOrientationVisibility) {
        if (aOrientationVisibility != pOrientationVisibility) {
            switch (pOrientationVisibility) {
                // Going back to 0 makes the view visible even if an orientation had hidden it.
                case 0:
                    setVisibility(View.VISIBLE);
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                case Configuration.ORIENTATION_PORTRAIT:
                    if (getResources().getConfiguration().orientation == pOrientationVisibility) {
                        setVisibility(View.VISIBLE);
                    } else {
                        setVisibility(View.GONE);
                    }
                    break;

                default:
                    // Unknown values are ignored and not stored, so the previous setting stays in
                    // force.
                    return;
            }

            aOrientationVisibility = pOrientationVisibility;
        }
    }
}
