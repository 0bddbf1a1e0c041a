/*
 * Scrolls parallax layers at their own speeds. onLayout widens the scrollable content to fit the
 * layers' packed extents, and computeScroll offsets each layer on every scroll step so it moves at
 * a multiple of the container's scroll.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.document.Direction;

public class InternalParallaxView extends InternalScrollView {

    InternalParallaxView(final AbstractEngineView pView) {
        super(pView);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        // Starts from the view's own size and grows an axis only for layers that move along it,
        // using their packed right and bottom edges.
        int lMaxW = r - l;
        int lMaxH = b - t;
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            final View lView = getChildAt(i);
            if (lView instanceof InternalView && ((InternalView)lView).aDataObject instanceof DataParallaxLayerObject) {
                final DataParallaxLayerObject lDataObject = (DataParallaxLayerObject)((InternalView)lView).aDataObject;

                if (lDataObject.aDirection.has(Direction.HORIZONAL)) {
                    lMaxW = Math.max(lMaxW, lDataObject.aPackedRight);
                }
                if (lDataObject.aDirection.has(Direction.VERTICAL)) {
                    lMaxH = Math.max(lMaxH, lDataObject.aPackedBottom);
                }
            }
        }

        aScrollContentWidth = Math.max(getWidth(), lMaxW);
        aScrollContentHeight = Math.max(getHeight(), lMaxH);
    }

    @Override
    public void computeScroll() {
        final int count = getChildCount();
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();

        for (int i = 0; i < count; ++i) {
            final View lView = getChildAt(i);

            if (lView instanceof InternalView && ((InternalView)lView).aDataObject instanceof DataParallaxLayerObject) {
                final DataParallaxLayerObject lDataObject = (DataParallaxLayerObject)((InternalView)lView).aDataObject;
                // The parent's scroll already shifts the layer by scrollX, so scrolling it to
                // scrollX*speed - scrollX leaves a net shift of scrollX*speed. At speed 0.5 and
                // scrollX 100, the layer scrolls to -50 and moves 50 px. Directions are compared
                // with ==, so each layer takes one branch.
                if (lDataObject.aDirection == Direction.BOTH) {
                    lView.scrollTo((int)(scrollX * lDataObject.aSpeed) - scrollX, (int)(scrollY * lDataObject.aSpeed) - scrollY);
                } else if (lDataObject.aDirection == Direction.HORIZONAL) {
                    lView.setScrollX((int)(scrollX * lDataObject.aSpeed) - scrollX);
                } else if (lDataObject.aDirection == Direction.VERTICAL) {
                    lView.setScrollY((int)(scrollY * lDataObject.aSpeed) - scrollY);
                }
            }
        }
        super.computeScroll();
    }
}
