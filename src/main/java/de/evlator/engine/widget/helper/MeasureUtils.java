/*
 * Computes a view's measured size from Android MeasureSpecs, scaling a document's width and height
 * by one common factor so its aspect ratio is kept. getMeasuredSize resolves a single axis. The
 * two measureDimensionWithAspectRatio variants handle both axes and return early when both specs
 * are EXACTLY or both UNSPECIFIED. Otherwise they ask GraphicUtils for a scale from the space left
 * after padding. Results go into the caller's Point, or a new one when null is passed, so one
 * Point can be reused across measure passes.
 */
package de.evlator.engine.widget.helper;

import android.graphics.Point;
import android.view.View.MeasureSpec;

import de.evlator.engine.graphics.GraphicUtils;

public final class MeasureUtils {

    private MeasureUtils() {
    }

    /**
     * UNSPECIFIED, and any unknown mode through default, keeps partMeasure, AT_MOST caps it and
     * EXACTLY replaces it. Example: partMeasure 300 with AT_MOST 200 gives 200, with AT_MOST 500
     * gives 300, with EXACTLY 500 gives 500.
     */
    public static int getMeasuredSize(int partMeasure, int totalMeasureSpec) {
        switch (MeasureSpec.getMode(totalMeasureSpec)) {
        default:
        case MeasureSpec.UNSPECIFIED:
            return partMeasure;
        case MeasureSpec.AT_MOST:
            return Math.min(partMeasure, MeasureSpec.getSize(totalMeasureSpec));
        case MeasureSpec.EXACTLY:
            return MeasureSpec.getSize(totalMeasureSpec);
        }
    }

    public static Point measureDimensionWithAspectRatio(int documentWidth, int documentHeight, int widthMeasureSpec, int heightMeasureSpec, Point requestedDimension) {
        // Same as the padded variant with all four paddings zero.
        return measureDimensionWithAspectRatio(documentWidth, documentHeight, 0, 0, 0, 0, widthMeasureSpec, heightMeasureSpec, requestedDimension);
    }

    public static Point measureDimensionWithAspectRatio(int documentWidth, int documentHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
        int widthMeasureSpec, int heightMeasureSpec, Point requestedDimension) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (requestedDimension == null) {
            requestedDimension = new Point();
        }

        // Beide Maße sind exakt vorgegeben.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            requestedDimension.x = widthSize;
            requestedDimension.y = heightSize;
            return requestedDimension;
        }
        // Dokumentgröße und Seitenbereich haben jeweils keine Einschränkung.
        else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            // With no bound on either axis the document is reported at its own size plus padding,
            // without scaling; for example, 400x300 with 10 padding on every side gives 420x320.
            requestedDimension.x = documentWidth + paddingLeft + paddingRight;
            requestedDimension.y = documentHeight + paddingTop + paddingBottom;
            return requestedDimension;
        }

        float scale;

        // The scale comes from whichever axes are bounded, using each spec size minus its padding
        // as the available space.
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                // Fixe Breite, unendliche Seite: Neuberechnung über die Breite.
                scale = GraphicUtils.measureScale(widthSize - paddingLeft - paddingRight, documentWidth);
            } else {
                // Fixe Breite, fixe Höhe: Neuberechnung über den besseren Seitenmaßstab.
                scale = GraphicUtils.measureScale(widthSize - paddingLeft - paddingRight, heightSize - paddingTop - paddingBottom, documentWidth, documentHeight);
            }
        } else {
            // Only height is bounded here, so Integer.MAX_VALUE is passed as the available width
            // because the width spec supplies no size.
            scale = GraphicUtils.measureScale(Integer.MAX_VALUE, heightSize - paddingTop - paddingBottom, documentWidth, documentHeight);
        }

        if (widthMode == MeasureSpec.EXACTLY) {
            // Fixes Maß übernehmen.
            requestedDimension.x = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Scaled width plus padding, but never more than widthSize. Example: documentWidth
            // 400, scale 2.0, no padding and AT_MOST 700 gives min(700, 800) = 700.
            requestedDimension.x = Math.min(widthSize, Math.round(documentWidth * scale) + paddingLeft + paddingRight);
        } else {
            // Reached only for UNSPECIFIED width; Math.round turns the scaled size into whole
            // pixels before padding is added, e.g. 333 * 1.5 = 499.5 becomes 500.
            requestedDimension.x = Math.round(documentWidth * scale) + paddingLeft + paddingRight;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // Fixes Maß übernehmen.
            requestedDimension.y = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Same capping as for width: with documentHeight 300, scale 2.0 and AT_MOST 500 the
            // height is min(500, 600) = 500.
            requestedDimension.y = Math.min(heightSize, Math.round(documentHeight * scale) + paddingTop + paddingBottom);
        } else {
            requestedDimension.y = Math.round(documentHeight * scale) + paddingTop + paddingBottom;
        }

        return requestedDimension;
    }

    /**
     * Unlike measureDimensionWithAspectRatio, it takes the scale from
     * GraphicUtils.measureScaleOverscan when both axes are bounded. It also computes both sizes
     * from the scale, so a single EXACTLY axis is not set to its spec size.
     */
    public static Point measureDimensionWithAspectRatioOverscan(int documentWidth, int documentHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
        int widthMeasureSpec, int heightMeasureSpec, Point requestedDimension) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (requestedDimension == null) {
            requestedDimension = new Point();
        }

        // Beide Maße sind exakt vorgegeben.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            requestedDimension.x = widthSize;
            requestedDimension.y = heightSize;
            return requestedDimension;
        }
        // Dokumentgröße und Seitenbereich haben jeweils keine Einschränkung.
        else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
            requestedDimension.x = documentWidth + paddingLeft + paddingRight;
            requestedDimension.y = documentHeight + paddingTop + paddingBottom;
            return requestedDimension;
        }

        float scale;

        if (widthMode != MeasureSpec.UNSPECIFIED) {
            if (heightMode == MeasureSpec.UNSPECIFIED) {
                // Fixe Breite, unendliche Seite: Neuberechnung über die Breite.
                scale = GraphicUtils.measureScale(widthSize - paddingLeft - paddingRight, documentWidth);
            } else {
                // Fixe Breite, fixe Höhe: Neuberechnung über den besseren Seitenmaßstab.
                scale = GraphicUtils.measureScaleOverscan(widthSize - paddingLeft - paddingRight, heightSize - paddingTop - paddingBottom, documentWidth, documentHeight);
            }
        } else {
            // As in the other variant, Integer.MAX_VALUE is passed as the available width when
            // only height is bounded.
            scale = GraphicUtils.measureScaleOverscan(Integer.MAX_VALUE, heightSize - paddingTop - paddingBottom, documentWidth, documentHeight);
        }

        // Both sizes come from the scale first; only AT_MOST axes are clipped afterwards. Example:
        // document 400x300, scale 2.0, no padding, width AT_MOST 700 and height EXACTLY 500 gives
        // 800x600, clipped to 700x600.
        requestedDimension.x = Math.round(documentWidth * scale) + paddingLeft + paddingRight;
        requestedDimension.y = Math.round(documentHeight * scale) + paddingTop + paddingBottom;

        if (widthMode == MeasureSpec.AT_MOST && requestedDimension.x > widthSize) {
            requestedDimension.x = widthSize;
        }

        if (heightMode == MeasureSpec.AT_MOST && requestedDimension.y > heightSize) {
            requestedDimension.y = heightSize;
        }

        return requestedDimension;
    }
}
