/*
 * Converts dp and typographic points to pixels, and measures the short and long sides of the
 * physical display. Each size is cached per Context in weakly keyed maps that are created on first
 * use. Both measurements lock on the given Context while reading or filling the cache, so
 * concurrent calls for the same Context find the stored value rather than querying the display
 * twice.
 */
package de.evlator.base.ui.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.util.WeakHashMap;

public class MetricUtil {

    /**
     * Weak keys let an entry go once its Context is no longer referenced elsewhere.
     */
    private static WeakHashMap<Context, Integer> aSmallestScreenSize = null;
    private static WeakHashMap<Context, Integer> aLargestScreenSize = null;

    private MetricUtil(){
    }

    public static int dpToPx(int dp, Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dpToPx(dp, displayMetrics);
    }

    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        // Rounds to the nearest pixel: density 2.75 turns 3 dp into 8.25, which becomes 8.
        return Math.round(dp * displayMetrics.density);
    }

    public static int dpToPx(float dp, Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dpToPx(dp, displayMetrics);
    }

    public static int dpToPx(float dp, DisplayMetrics displayMetrics) {
        return Math.round(dp * displayMetrics.density);
    }

    /** Typographic points (1/72 inch) in pixels. */
    public static float ptToPx(float pt, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the shorter side of the real display size in pixels, cached per
     * context. Returns -1 if no window manager is available.
     */
    public static int measureSmallestScreenSize(final Context context) {
        synchronized (context) {
            if (aSmallestScreenSize == null) {
                aSmallestScreenSize = new WeakHashMap<>();
            }

            final Integer size = aSmallestScreenSize.get(context);
            // A failed measurement caches nothing, so the window manager is asked for again on the
            // next call.
            if (size != null && size != -1) {
                return size;
            }

            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                final Display display = windowManager.getDefaultDisplay();
                final Point maxSize = new Point();
                // getRealSize reports the full display in the current orientation, including the
                // areas taken by system decorations.
                display.getRealSize(maxSize);

                // if horizontal orientation width > height else height > width
                if (metrics.widthPixels > metrics.heightPixels) {
                    aSmallestScreenSize.put(context, maxSize.y);
                    return maxSize.y;
                } else {
                    aSmallestScreenSize.put(context, maxSize.x);
                    return maxSize.x;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the longer side of the real display size in pixels, cached per context. Returns -1
     * if no window manager is available.
     */
    public static int measureLargestScreenSize(final Context context) {
        synchronized (context) {
            if (aLargestScreenSize == null) {
                aLargestScreenSize = new WeakHashMap<>();
            }
            final Integer size = aLargestScreenSize.get(context);
            if (size != null && size != -1) {
                return size;
            }
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                final Point maxSize = new Point();
                windowManager.getDefaultDisplay().getRealSize(maxSize);
                // Taking the maximum of both sides makes the result independent of orientation,
                // unlike the shorter-side lookup above.
                final int largest = Math.max(maxSize.x, maxSize.y);
                aLargestScreenSize.put(context, largest);
                return largest;
            }
        }
        return -1;
    }
}
