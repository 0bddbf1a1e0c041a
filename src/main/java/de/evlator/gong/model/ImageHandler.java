/*
 * Creates the broadcast image drawables through one app-wide instance and keeps every one in a
 * list. A drawable marked with discard stays listed until the next trim, which then recycles its
 * bitmap.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

/** Keeps the broadcast image drawables of the tablet rasters; trim() lets go of discarded ones. */
public class ImageHandler {

	private static ImageHandler sInstance;

	private final Resources aResources;

	private final ArrayList<ImageDrawable> aDrawables = new ArrayList<>();

	private ImageHandler(final Context pContext) {
		aResources = pContext.getResources();
	}

	public static synchronized ImageHandler getInstance(final Context pContext) {
		// The application context is kept, so the singleton holds no activity.
		if (sInstance == null) sInstance = new ImageHandler(pContext.getApplicationContext());
		return sInstance;
	}

	public synchronized ImageDrawable create(final Bitmap pBitmap) {
		final ImageDrawable drawable = new ImageDrawable(aResources, pBitmap);
		aDrawables.add(drawable);
		return drawable;
	}

	/** Recycles the bitmaps of discarded drawables and forgets them. */
	public synchronized void trim() {
		// Walking from the end lets remove(i) go on without skipping the entry that moves into
		// place.
		for (int i = aDrawables.size() - 1; i >= 0; i--) {
			final ImageDrawable drawable = aDrawables.get(i);
			if (drawable.aDiscarded) {
				aDrawables.remove(i);
				if (drawable.getBitmap() != null) drawable.getBitmap().recycle();
			}
		}
	}

	/** A broadcast image; discard() marks it as no longer shown. */
	public static class ImageDrawable extends BitmapDrawable {

		private boolean aDiscarded;

		ImageDrawable(final Resources pResources, final Bitmap pBitmap) {
			super(pResources, pBitmap);
		}

		public void discard() {
			// Only marks the drawable; the next ImageHandler.trim recycles its bitmap.
			aDiscarded = true;
		}
	}
}
