/*
 * Stateless geometry helpers for touch handling and image scaling. Distance helpers reduce points,
 * raw coordinates and MotionEvent pointers to plain floats and pass them to two basic distance
 * methods: one straight-line, one absolute difference along a single axis. Center helpers either
 * fill a PointF the caller supplies or allocate a new one. Scale helpers compare target and source
 * sizes to pick a fit or cover factor, and sample-size and scale-down work is handed on to other
 * classes.
 */
package de.evlator.engine.graphics;

import de.evlator.base.ui.util.GraphicsUtil;

import android.graphics.PointF;
import android.view.MotionEvent;

public class GraphicUtils {

    /**
     * Only static helpers; no instance is ever created.
     */
    private GraphicUtils() {
    }

    /**
     * Passes straight through to GraphicsUtil; no conversion happens here.
     */
    public static float measureScaleDown(final int width, final int height, final int baseWidth, final int baseHeight) {
        return GraphicsUtil.measureScaleDown(width, height, baseWidth, baseHeight);
    }

    /** The decode sample size of an image of width x height shown at most maxWidth x maxHeight (see BitmapCache). */
    public static int calculateBitmapSampleSize(int maxWidth, int maxHeight, int width, int height) {
        return BitmapCache.calculateSampleSize(maxWidth, maxHeight, width, height);
    }

    public static float distance(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    public static float distance(PointF p1, float x2, float y2) {
        return distance(p1.x, p1.y, x2, y2);
    }

    public static float distance(MotionEvent event, float x, float y) {
        // getActionIndex picks the pointer that triggered a pointer-down or pointer-up event; for
        // other actions it is 0, so the first pointer is measured.
        int action = event.getActionIndex();
        return distance(event.getX(action), event.getY(action), x, y);
    }

    /**
     * Raw coordinates are relative to the screen, not the view, so x and y must be screen
     * coordinates too.
     */
    public static float distanceRaw(MotionEvent event, float x, float y) {
        return distance(event.getRawX(), event.getRawY(), x, y);
    }

    public static float distance(PointF p1, MotionEvent event) {
        int action = event.getActionIndex();
        return distance(p1.x, p1.y, event.getX(action), event.getY(action));
    }

    public static float distanceRaw(PointF p1, MotionEvent event) {
        return distance(p1.x, p1.y, event.getRawX(), event.getRawY());
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float distanceX = x1 - x2;
        float distanceY = y1 - y2;

        // Straight-line distance from the squared axis differences; for (0,0) and (3,4) this is
        // sqrt(9 + 16) = 5.
        return (float) Math.abs(Math.sqrt(distanceX * distanceX + distanceY * distanceY));
    }

    public static float distance(float v1, float v2) {
        // Absolute difference on one axis, used by every distanceX and distanceY overload; 2 and 7
        // give 5.
        return Math.abs(v1 - v2);
    }

    public static float distanceX(PointF p1, PointF p2) {
        return distance(p1.x, p2.x);
    }

    public static float distanceX(PointF p1, MotionEvent event) {
        return distance(p1.x, event.getX(event.getActionIndex()));
    }

    public static float distanceRawX(PointF p1, MotionEvent event) {
        return distance(p1.x, event.getRawX());
    }

    public static float distanceX(MotionEvent event, float x2) {
        return distance(event.getX(event.getActionIndex()), x2);
    }

    public static float distanceRawX(MotionEvent event, float x2) {
        return distance(event.getRawX(), x2);
    }

    public static float distanceX(PointF p1, float v2) {
        return distance(p1.x, v2);
    }

    public static float distanceY(PointF p1, PointF p2) {
        return distance(p1.y, p2.y);
    }

    public static float distanceY(PointF p1, MotionEvent event) {
        return distance(p1.y, event.getY(event.getActionIndex()));
    }

    public static float distanceRawY(PointF p1, MotionEvent event) {
        return distance(p1.y, event.getRawY());
    }

    public static float distanceY(MotionEvent event, float y2) {
        return distance(event.getY(event.getActionIndex()), y2);
    }

    public static float distanceRawY(MotionEvent event, float y2) {
        return distance(event.getRawY(), y2);
    }

    public static float distanceY(PointF p1, float v2) {
        return distance(p1.y, v2);
    }

    public static float distanceMax(PointF p1, MotionEvent event) {
        // Largest of the horizontal, vertical and straight-line distances between the point and
        // the acting pointer; a point at (0,0) and a pointer at (3,4) give max(3, 4, 5) = 5.
        return Math.max(Math.max(distanceX(p1, event), distanceY(p1, event)), distance(p1, event));
    }

    public static float distanceMaxRaw(PointF p1, MotionEvent event) {
        return Math.max(Math.max(distanceRawX(p1, event), distanceRawY(p1, event)), distanceRaw(p1, event));
    }

    public static float distance(MotionEvent event) {
        // Spread between the first two pointers, as in a pinch; a single pointer gives 0, and any
        // pointers beyond the second are ignored.
        if (event.getPointerCount() > 1) {
            return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        } else {
            return 0;
        }
    }

    /**
     * Writes the midpoint into p and returns that same object, so a caller can reuse one PointF
     * across events; p must not be null.
     */
    public static PointF center(float x1, float y1, float x2, float y2, PointF p) {
        p.x = (x1 + x2) / 2;
        p.y = (y1 + y2) / 2;

        return p;
    }

    public static PointF center(float x1, float y1, float x2, float y2) {
        return center(x1, y1, x2, y2, new PointF());
    }

    /**
     * With two or more pointers this is the midpoint of the first two; with one it is that
     * pointer's own position.
     */
    public static PointF center(MotionEvent event, PointF p) {
        if (event.getPointerCount() > 1) {
            return center(event.getX(0), event.getY(0), event.getX(1), event.getY(1), p);
        } else {
            p.x = event.getX();
            p.y = event.getY();

            return p;
        }
    }

    public static PointF center(MotionEvent event) {
        return center(event, new PointF());
    }

    /**
     * Casting to float first keeps the division from being integer division, where 100 / 200 would
     * give 0.
     */
    public static float measureScale(int targetWidth, int targetHeight, int sourceWidth, int sourceHeight) {
        return measureScale((float) targetWidth, (float) targetHeight, (float) sourceWidth, (float) sourceHeight);
    }

    public static float measureScaleOverscan(int targetWidth, int targetHeight, int sourceWidth, int sourceHeight) {
        return measureScaleOverscan((float) targetWidth, (float) targetHeight, (float) sourceWidth, (float) sourceHeight);
    }

    public static float measureScale(float targetSize, float sourceSize) {
        // The scale along one axis; a zero sourceSize gives Infinity or NaN.
        return targetSize / sourceSize;
    }

    /**
     * The fit scale: the smaller of the width and height ratios, so the source multiplied by it fits
     * inside the target. Example: a 100x100 source in a 200x100 target gives width scale 2, scaled
     * height 50 < 100, so 100/100 = 1 is returned.
     */
    public static float measureScale(float targetWidth, float targetHeight, float sourceWidth, float sourceHeight) {
        float widthScale = targetWidth / sourceWidth;
        // The target height expressed in source units at the width scale; when it is smaller than
        // the source height, fitting by width would let the height overflow, so the height ratio
        // is used instead.
        float scaledHeight = targetHeight / widthScale;

        if (scaledHeight < sourceHeight) {
            return targetHeight / sourceHeight;
        } else {
            return widthScale;
        }
    }

    /**
     * Opposite choice to measureScale: the larger ratio, so the source covers the target and
     * overflows one side. Example: a 100x100 source in a 100x200 target gives width scale 1, scaled
     * height 200 > 100, so 2 is returned.
     */
    public static float measureScaleOverscan(float targetWidth, float targetHeight, float sourceWidth, float sourceHeight) {
        float widthScale = targetWidth / sourceWidth;
        // Same quantity as in measureScale with the test reversed: if the target height in source
        // units exceeds the source height, the width scale would leave a gap, so the larger height
        // ratio is taken.
        float scaledHeight = targetHeight / widthScale;

        if (scaledHeight > sourceHeight) {
            return targetHeight / sourceHeight;
        } else {
            return widthScale;
        }
    }

}
