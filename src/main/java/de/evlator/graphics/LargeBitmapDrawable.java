/*
 * Draws an image split into square tiles of aTileSize, stored row by row in one array, and scales
 * the whole aWidth by aHeight image to the bounds. Alpha and colour filter go to one shared paint
 * that draws every tile. The static recycle frees the bitmap memory of this drawable or of a plain
 * BitmapDrawable. After that, draw skips the recycled tiles instead of failing on them.
 */
package de.evlator.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * An image too large for one bitmap, held as tiles of equal size in rows of aColumns, and drawn
 * scaled into the bounds.
 */
public class LargeBitmapDrawable extends Drawable {

	/**
	 * FILTER_BITMAP_FLAG smooths the tiles when the scale is not 1.
	 */
	private final Paint aPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private final Bitmap[] aBitmaps;

	private final int aColumns;

	private final int aTileSize;

	private final int aWidth;

	private final int aHeight;

	public LargeBitmapDrawable(final Bitmap[] pBitmaps, final int pColumns, final int pTileSize, final int pWidth, final int pHeight) {
		aBitmaps = pBitmaps;
		aColumns = pColumns;
		aTileSize = pTileSize;
		aWidth = pWidth;
		aHeight = pHeight;
	}

	/**
	 * Recycles the bitmaps of a LargeBitmapDrawable or BitmapDrawable; other drawables are left as
	 * they are.
	 */
	public static void recycle(final Drawable pDrawable) {
		if (pDrawable instanceof LargeBitmapDrawable) {
			// Only non-null tiles are recycled; the array keeps its references, so getBitmaps
			// still returns them.
			for (Bitmap lBitmap : ((LargeBitmapDrawable) pDrawable).aBitmaps) {
				if (lBitmap != null) {
					lBitmap.recycle();
				}
			}
		}
		else if (pDrawable instanceof BitmapDrawable) {
			final Bitmap lBitmap = ((BitmapDrawable) pDrawable).getBitmap();
			if (lBitmap != null) {
				lBitmap.recycle();
			}
		}
	}

	/**
	 * @return the tiles, row by row
	 */
	public Bitmap[] getBitmaps() {
		return aBitmaps;
	}

	@Override
	public void draw(final Canvas pCanvas) {
		final Rect lBounds = getBounds();
		final int lCount = pCanvas.save();
		pCanvas.translate(lBounds.left, lBounds.top);
		// The scale maps image pixels to the bounds; e.g. a 4000 by 2000 image in 1000 by 500
		// bounds is drawn at 0.25 both ways.
		pCanvas.scale((float) lBounds.width() / aWidth, (float) lBounds.height() / aHeight);
		for (int i = 0; i < aBitmaps.length; i++) {
			if (aBitmaps[i] != null && !aBitmaps[i].isRecycled()) {
				// Tile i sits at column i % aColumns and row i / aColumns; e.g. with 3 columns and
				// tile size 512, tile 4 is drawn at (512, 512). Null or recycled tiles leave a
				// gap.
				pCanvas.drawBitmap(aBitmaps[i], (i % aColumns) * aTileSize, (i / aColumns) * aTileSize, aPaint);
			}
		}
		// Restoring to the saved count undoes the translate and scale on the caller's canvas.
		pCanvas.restoreToCount(lCount);
	}

	@Override
	public int getIntrinsicWidth() {
		return aWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return aHeight;
	}

	@Override
	public void setAlpha(final int pAlpha) {
		aPaint.setAlpha(pAlpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(final ColorFilter pColorFilter) {
		aPaint.setColorFilter(pColorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT, since tiles may carry alpha and skipped tiles leave gaps.
		return PixelFormat.TRANSLUCENT;
	}
}
