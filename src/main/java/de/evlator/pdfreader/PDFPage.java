/*
 * Wraps one page handle opened by PDFReader.getPage, caching the page size read once at
 * construction, and renders through the owning reader. Callers first adjust a PDFViewPort, whose
 * int slots hold origin, bitmap size and scaled content size, then pass it to renderPage. After
 * recycle clears the handle, the size getters return -1, adjustViewPort returns false and
 * renderPage returns null.
 */
package de.evlator.pdfreader;

import android.graphics.Bitmap;

public final class PDFPage {
	
    private long aNativePage;
    private PDFReader aReader;
    private int aPageIndex;
    private double aPageWidth, aPageHeight;

    PDFPage(PDFReader reader, long nativePage, int pageIndex) {
        aReader = reader;
        aNativePage = nativePage;
        aPageIndex = pageIndex;
        aPageWidth = reader.aCore.getPageWidth(reader.aDocument, pageIndex);
        aPageHeight = reader.aCore.getPageHeight(reader.aDocument, pageIndex);
    }

    @Override
    protected void finalize() throws Throwable {
        recycle();

        super.finalize();
    }

    public synchronized void recycle() {
		if (aNativePage != 0) {
			aNativePage = 0;
		}
	}

    public synchronized boolean load() {
        return false;
    }

    public synchronized void unload() {

    }

    public int getPageNumber() {
        return -1;
    }

    public double getPageWidth() {
    	if (aNativePage != 0) {
    		return aPageWidth;
    	}
    	return -1;
    }

	public double getPageHeight() {
    	if (aNativePage != 0) {
    		return aPageHeight;
    	}
    	return -1;
	}

    public boolean adjustViewPort(PDFViewPort port, int bitmapWidth, int bitmapHeight, float scale) {
    	// Treats the bitmap size as the unscaled content size at origin 0,0, so at scale 1 the
    	// whole page exactly fills the bitmap.
    	return adjustViewPort(port, 0, 0, bitmapWidth, bitmapHeight, bitmapWidth, bitmapHeight, scale);
    }

    public boolean adjustViewPort(PDFViewPort port, int viewPortX, int viewPortY, int bitmapWidth, int bitmapHeight, int contentWidth, int contentHeight, float scale) {
        if (aNativePage == 0) {
            return false;
        }

        boolean updated = nativeAdjustViewPort(port.data,
                viewPortX, viewPortY, bitmapWidth, bitmapHeight,
                contentWidth, contentHeight, scale);
        // The scale is stored only when the geometry changed, so a false result leaves the port as
        // it was.
        if (updated) {
        	port.scale = scale;
        }
        return updated;
    }

    public synchronized Bitmap renderPage(PDFViewPort port) {
        if (aNativePage == 0) {
            return null;
        }

        Bitmap bitmap = aReader.renderPage(aNativePage, aPageIndex, port);
        return bitmap;
    }

    private boolean nativeAdjustViewPort(int[] viewPort, int viewPortX, int viewPortY, int bitmapWidth, int bitmapHeight, int contentWidth, int contentHeight, float scale) {
        // Content size is scaled here, so slots 5 and 6 hold pixels: width 600 at scale 1.5
        // becomes 900.
        contentWidth = (int) (((float) contentWidth) * scale);
        contentHeight = (int) (((float) contentHeight) * scale);

        // The port is rewritten only when something differs, which lets callers skip a re-render
        // on false.
        if ((viewPort[1] != viewPortX) ||
                (viewPort[2] != viewPortY) ||
                (viewPort[3] != bitmapWidth) ||
                (viewPort[4] != bitmapHeight) ||
                (viewPort[5] != contentWidth) ||
                (viewPort[6] != contentHeight)) {
            viewPort[1] = viewPortX;
            viewPort[2] = viewPortY;
            viewPort[3] = bitmapWidth;
            viewPort[4] = bitmapHeight;
            viewPort[5] = contentWidth;
            viewPort[6] = contentHeight;

            // Slots 7 and 8 map the origin back to unscaled units: x 200 at scale 2 gives 100,
            // which PDFViewPort.copyBounds uses.
            viewPort[7] = (int)(((float) viewPortX) / scale);
            viewPort[8] = (int)(((float) viewPortY) / scale);
            return true;

        } else {
            return false;
        }
    }
}
