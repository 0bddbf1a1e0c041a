package de.evlator.engine.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import de.evlator.graphics.PrepareableDrawable;
import de.evlator.widget.ScaleFitImageView;

/**
 * Draws one BitmapCache entry, either as a single bitmap or as a grid of tiles. aFlags bits: 2
 * means load through the queue, 8 means draw the cropped area, 0x10 means fit centered (in draw
 * only).
 */
public class EntryDrawable extends PrepareableDrawable {

	/**
	 * Tilesize to be used.
	 * 
	 * @see #TILE_MINIMUM
	 */
	static final int TILE_SIZE = 512;
	
	/**
	 * Minimum bitmap width or height to create tiles.
	 * 
	 * @see #TILE_SIZE
	 */
	static final int TILE_MINIMUM = TILE_SIZE * 4;
	
	/**
	 * Unsynchronized Paint to be used for the basic draw.
	 */
	private static final Paint PAINT_DEFAULT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Shared entry. Equality and the finalize release are based on it.
	 */
	final BitmapCache.Entry aEntry;
	
	/**
	 * Die Rect die gezeichnet werden soll.
	 */
	private Rect aRect;
	private RectF aRectSource;
	private RectF aRectTarget;
	
	/**
	 * aMatrix stays null or identity when bounds equal the bitmap size at the origin, which avoids
	 * canvas.save and concat.
	 */
	private Matrix aMatrix, aTmpMatrix;
	private boolean aDirty;
	
	/**
	 * Paint object used when drawing bitmap.
	 */
	private Paint aPaint;
	
	/**
	 * BitmapCache deren Drawable wir sind.
	 */
	private final BitmapCache aBitmapCache;

	/**
	 * Bit 2 is asynchronous loading, bit 8 is cropping, 0x10 is center fit.
	 */
	int aFlags;

	EntryDrawable(final BitmapCache aBitmapCache, final BitmapCache.Entry aEntry, final int aFlags) {
		super();
		
		this.aBitmapCache = aBitmapCache;
		this.aEntry = aEntry;		
		this.aFlags = aFlags;

		// seets the default paint
		aPaint = PAINT_DEFAULT;
		
		// Cropping auch am Entry vermerken
		if ((aFlags & 8) == 8) {
			// Records on the shared entry that a cropping user exists.
			aEntry.flags |= 4;
		}
	}
	
	/**
	 * Two drawables on the same entry are equal even if their flags or paint differ.
	 */
	@Override
	public boolean equals(final Object other) {
		if (!super.equals(other)) {
			return other instanceof EntryDrawable && ((EntryDrawable) other).aEntry == aEntry; 
		}
		else {
			return true;
		}
	}
	
	@Override
	public int hashCode() {
		return aEntry.hashCode();
	}
	
	/**
	 * Hands the entry back to the cache when this drawable is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		BitmapCache.release(this);
		super.finalize();
	}

	/**
	 * Liefert ob die Bitmap geliefert werden kann.
	 * Das kann passieren wenn der Status LOADED ist.
	 */
	@Override
	public boolean canDraw() {
		// alles geladen?
		return aEntry.state == BitmapCache.EntryState.LOADED;
	}
	
	@Override
	public boolean prepare() {
		if (aEntry.state == BitmapCache.EntryState.LOADED) {
			// ja alles ok. es wurde schon sicher geladen oder geliefert.
			return true;
		}
		
		if (aEntry.state == BitmapCache.EntryState.BROKEN) {
			// abbruch da defekte vorliegt.
			return false;
		}
		
		// Without flag 2 the entry loads synchronously into the temp storage, unless another load
		// is already running. In that case it is queued.
		if ((aFlags & 2) == 0 && aEntry.state != BitmapCache.EntryState.LOADING) {
			// sofortiges Laden in temporären Speicherplatz (entry).
			return aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
		}
		else {
			// an die Queue übergeben
			return aBitmapCache.enqueue(aEntry, this);
		}
	}
	
	/**
	 * Same computation as the matrix part of draw(), used by isOpaqueAt() outside drawing. This
	 * copy never uses CENTER fit, and it does not lock aEntry.
	 */
	private void updateMatrix() {
		if (aDirty) {
			if (aMatrix != null) {
				aMatrix.reset();
			}
			
			// Bounds kopieren
			if (aRect != null) {
				copyBounds(aRect);
			}
			else {
				aRect = copyBounds();
			}
			
			// Cropped mode. Only the area at cropX/cropY with size realCropWidth x realCropHeight
			// is mapped onto the bounds.
			if ((aFlags & 8) != 0) {
				if (aRect.width() == aEntry.realCropWidth &&
					aRect.height() == aEntry.realCropHeight) {
					if (aRect.left == 0 && aRect.top == 0) {
						// Bounds match the crop size at the origin. Shift by -crop so the crop
						// area lands at 0,0. Example: cropX=100 gives a translate of -100.
						if (aEntry.cropX != 0 || aEntry.cropY != 0) {
							if (aMatrix == null) aMatrix = new Matrix();
							aMatrix.setTranslate(-aEntry.cropX, -aEntry.cropY);
						}
					}
					else {
						// Moves to the bounds origin. The pre-translate by -crop is applied first.
						if (aMatrix == null) aMatrix = new Matrix();
						aMatrix.setTranslate(aRect.left, aRect.top);
						aMatrix.preTranslate(-aEntry.cropX, -aEntry.cropY);
					}
				}
				else {
					// Sizes differ, so the crop rectangle is scaled to fill the bounds. The source
					// and target rects are created together with the matrix and reused afterwards.
					if (aRectSource == null) {
						if (aMatrix == null) aMatrix = new Matrix();
						aRectSource = new RectF(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
						aRectTarget = new RectF(aRect);
					}
					else {
						aRectSource.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
						aRectTarget.set(aRect);
					}
					aMatrix.setRectToRect(aRectSource, aRectTarget, ScaleToFit.FILL);
				}
			}
			else {
				if (aRect.width() == aEntry.realWidth &&
					aRect.height() == aEntry.realHeight) {
					// Same size as the bitmap: a pure translation, or no matrix at all at the
					// origin.
					if (aRect.left != 0 || aRect.top != 0) {
						if (aMatrix == null) aMatrix = new Matrix();
						aMatrix.setTranslate(aRect.left, aRect.top);
					}
				}
				else {
					if (aRectSource == null) {
						if (aMatrix == null) aMatrix = new Matrix();
						aRectSource = new RectF(0, 0, aEntry.realWidth, aEntry.realHeight);
						aRectTarget = new RectF(aRect);
					}
					else {
						aRectSource.set(0, 0, aEntry.realWidth, aEntry.realHeight);
						aRectTarget.set(aRect);
					}
					aMatrix.setRectToRect(aRectSource, aRectTarget, ScaleToFit.FILL);
				}
			}
			
			aDirty = false;
		}
	}
	
	@Override
	public void draw(final Canvas canvas) {
		if (isVisible()) {
			// Locked on the entry so its state and bitmaps cannot change while they are read and
			// drawn.
			synchronized (aEntry) {
				
				if (aEntry.state == BitmapCache.EntryState.LOADED) {
					// if bounds are set to do scaling on demand
					if (aDirty) {
						if (aMatrix != null) {
							aMatrix.reset();
						}
						
						// Bounds kopieren
						if (aRect != null) {
							copyBounds(aRect);
						}
						else {
							aRect = copyBounds();
						}
						
						if ((aFlags & 8) != 0) {
							if (aRect.width() == aEntry.realCropWidth &&
								aRect.height() == aEntry.realCropHeight) {
								if (aRect.left == 0 && aRect.top == 0) {
									if (aEntry.cropX != 0 || aEntry.cropY != 0) {
										if (aMatrix == null) aMatrix = new Matrix();
										aMatrix.setTranslate(-aEntry.cropX, -aEntry.cropY);
									}
								}
								else {
									if (aMatrix == null) aMatrix = new Matrix();
									aMatrix.setTranslate(aRect.left, aRect.top);
									aMatrix.preTranslate(-aEntry.cropX, -aEntry.cropY);
								}
							}
							else {
								if (aRectSource == null) {
									if (aMatrix == null) aMatrix = new Matrix();
									aRectSource = new RectF(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
									aRectTarget = new RectF(aRect);
								}
								else {
									aRectSource.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY + aEntry.realCropHeight);
									aRectTarget.set(aRect);
								}
								aMatrix.setRectToRect(aRectSource, aRectTarget, ScaleToFit.FILL);
							}
						}
						else {
							if (aRect.width() == aEntry.realWidth &&
								aRect.height() == aEntry.realHeight) {
								if (aRect.left != 0 || aRect.top != 0) {
									if (aMatrix == null) aMatrix = new Matrix();
									aMatrix.setTranslate(aRect.left, aRect.top);
								}
							}
							else {
								// New source and target rects are allocated on every recompute,
								// unlike updateMatrix().
								if (aMatrix == null) aMatrix = new Matrix();
								aRectSource = new RectF(0, 0, aEntry.realWidth, aEntry.realHeight);
								aRectTarget = new RectF(aRect);
								// 0x10: zentriert einpassen statt strecken
								if ((aFlags & 0x10) != 0) {
									aMatrix.setRectToRect(aRectSource, aRectTarget, ScaleToFit.CENTER);
								}
								else {
									aMatrix.setRectToRect(aRectSource, aRectTarget, ScaleToFit.FILL);
								}
							}
						}
						aDirty = false;
					}
					
					
					// Identity transforms skip save and concat. The same check after drawing
					// decides on restore, so the two must stay paired.
					if (aMatrix == null || aMatrix.isIdentity()) {
					}
					else {
						canvas.save();
						canvas.concat(aMatrix);
					}
					
					if (aEntry.bitmaps.length == 1) {
						// painting single bitmap object, could be on context of different column or row index
						canvas.drawBitmap(aEntry.bitmaps[0], 0, 0, aPaint);
					}
					else {
						// Tiles are stored row by row, aEntry.columns per row, each TILE_SIZE
						// apart. Example: 3 columns put index 4 at x=512, y=512.
						int x, y, i;
						
						// painting single TILE_SIZE Bitmaps per x/y
						i = 0;
						y = 0;
						while (i < aEntry.bitmaps.length) {
							final int m = i + aEntry.columns;
							x = 0;
							
							while (i < m) {
								// Null tiles are skipped and leave a gap.
								if (aEntry.bitmaps[i] != null) {
									canvas.drawBitmap(aEntry.bitmaps[i], x, y, aPaint);
								}
								
								i++;
								x += TILE_SIZE;
							}
							y += TILE_SIZE;
						}
					}
					
					if (aMatrix == null || aMatrix.isIdentity()) {
					}
					else {
						canvas.restore();
					}
				}
				else {
					// Not loaded yet. Drawing starts the load: queued with flag 2, otherwise
					// synchronous with this drawable registered as a holder.
					if ((aFlags & 2) != 0) {
						// nur an die Queue übergeben wenn nicht bereits erledigt.
						aBitmapCache.enqueue(aEntry, this);
					}
					else {
						BitmapCache.addHolder(aEntry, this);
						// sofortiges Laden in temporären Speicherplatz (entry).
						aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
					}
				}
			}
		}
	}

	/**
	 * Die optimale Breite der Bitmap, wenn keine bestimmte vorgegeben wurde.
	 * 
	 * @see BitmapCache.Entry#width
	 * @see BitmapCache.Entry#cropWidth
	 */
	@Override
	public int getIntrinsicWidth() {
		// With cropping the intrinsic size is the crop size, otherwise the full entry size.
		if ((aFlags & 8) != 0) {
			return aEntry.cropWidth;
		}
		else {
			return aEntry.width;
		}
	}

	@Override
	public int getIntrinsicHeight() {
		if ((aFlags & 8) != 0) {
			return aEntry.cropHeight;
		}
		else {
			return aEntry.height;
		}
	}

	@Override
	protected void onBoundsChange(final Rect bounds) {
		// Bounds changes only mark the matrix dirty. The recompute happens in draw().
		super.onBoundsChange(bounds);

		// Matrix muss neu berechnet werden
		aDirty = true;
	}

	@Override
	public void setAlpha(final int alpha) {
		// PAINT_DEFAULT is shared by every instance, so it is copied before the first change.
		// Alpha 255 on the default paint changes nothing.
		if (aPaint == PAINT_DEFAULT) {
			if (alpha == 255) {
				return;
			}
			aPaint = new Paint(PAINT_DEFAULT);
		}

		aPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter) {
		// A null filter on the shared default needs no copy of the paint.
		if (aPaint == PAINT_DEFAULT) {
			if (colorFilter == null) {
				return;
			}
			aPaint = new Paint(PAINT_DEFAULT);
		}

		aPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Opaque only when entry flag 1 is set, flag 2 is clear, and alpha is full.
		if ((aEntry.flags & 1) != 0 && (aEntry.flags & 2) == 0 && aPaint.getAlpha() >= 255) {
			return PixelFormat.OPAQUE;
		}
		else {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * Called once the entry may have loaded. It refreshes layout and redraw, but only in the
	 * LOADED state.
	 */
	void pulse() {
		if (aEntry.state == BitmapCache.EntryState.LOADED) {
			triggerRequestLayout();
			triggerInvalidate();
		}
	}
	
	/**
	 * Invalidiert die View des Callbacks bzw. ruft {@link Drawable.Callback#invalidateDrawable(Drawable)} auf.
	 */
	private void triggerInvalidate() {
		final Drawable.Callback callback = getCallback();
		if (callback instanceof View) {
			// View oder Scrollstack von GL UI
			final boolean uiThread = Thread.currentThread() == ((View) callback).getContext().getMainLooper().getThread(); 
			
			if (uiThread) {
				// Both branches post, so the call works from any thread.
				ViewCompat.postInvalidateOnAnimation((View) callback);
			}
			else {
				ViewCompat.postInvalidateOnAnimation((View) callback);
			}
		}
		else if (callback != null) {
			callback.invalidateDrawable(this);
		}
	}
	
	/**
	 * Setzt das Drawable an einer ImageView bzw. ScaleFitImageView neu, damit die neue Größe übernommen wird.
	 * Ausserhalb des UI Threads wird der Aufruf an die View gepostet.
	 */
	private void triggerRequestLayout() {
		final Drawable.Callback callback = getCallback();
		
		if (callback instanceof View) {
			// View oder Scrollstack von GL UI
			final boolean uiThread = Thread.currentThread() == ((View) callback).getContext().getMainLooper().getThread(); 
			
			if (uiThread) {
				// Resetting the drawable makes ImageView re-read the intrinsic size.
				if (callback instanceof ImageView) {
					// kein requestLayout bei ImageView nutzen!
					ImageView view = (ImageView) callback;
					view.setImageDrawable(null);
					view.setImageDrawable(this);
				}
				else if (callback instanceof ScaleFitImageView) {
					ScaleFitImageView view = (ScaleFitImageView) callback;
					view.setImageDrawable(null);
					view.setImageDrawable(this);
				}
			}
			else if (callback instanceof ImageView || callback instanceof ScaleFitImageView) {
				// muss im UI Thread ausgeführt werden
				((View) callback).post(new Runnable() {
					@Override
					public void run() {
						triggerRequestLayout();
					}
				});
			}
		}
	}
		
	/**
	 * Alpha test for a point in bounds coordinates. It is optimistic (true) while nothing is
	 * drawable or when the paint is reported opaque.
	 */
	@Override
	public boolean isOpaqueAt(final float px, final float py) {
		float x = px;
		float y = py;
		
		if (x < 0 || y < 0) {
			return false;
		}
		else if (!isVisible()) {
			return false;
		}
		else if (aPaint.getAlpha() < 255) {
			return false;
		}
		else if (getOpacity() != PixelFormat.TRANSLUCENT || !canDraw()) {
			return true;
		}
		else {
			updateMatrix();
			
			// Maps the point from bounds space back into bitmap space through the inverse matrix.
			if (aMatrix != null && !aMatrix.isIdentity()) {
				final float[] point = new float[] { x, y };
				
				if (aTmpMatrix == null) {
					aTmpMatrix = new Matrix();
				}
				
				aMatrix.invert(aTmpMatrix);
				aTmpMatrix.mapPoints(point);
				aTmpMatrix.reset();

				x = point[0];
				y = point[1];
			}
			
			// Points outside the bitmap are transparent. Negative values can result from the
			// inverse mapping.
			if (x < 0 || y < 0 || x >= aEntry.realWidth || y >= aEntry.realHeight) {
				return false;
			}
			else {
				if (aEntry.bitmaps.length == 1) {
					int a;
					
					a = aEntry.bitmaps[0].getPixel((int) x, (int) y) & 0xFF000000;
					
					return a == 0xFF000000;
				}
				else {
					// Finds the tile and the local offset. Example with tileSize 512: x=700 gives
					// column 1 and local x 188.
					final int column = (int) (x / aEntry.tileSize);
					final int row = (int) (y / aEntry.tileSize);
					final int index = row * aEntry.columns + column;
					int a;
					
					x = x - column * aEntry.tileSize;
					y = y - row * aEntry.tileSize;
					
					if (aEntry.bitmaps[index] == null) {
						return false;
					}
					a = aEntry.bitmaps[index].getPixel((int) x, (int) y) & 0xFF000000;
					
					// Only a fully opaque alpha of 0xFF counts.
					return a == 0xFF000000;
				}
			}
		}
	}
}
