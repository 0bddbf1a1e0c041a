/*
 * Shows an image on the page from a normal source file and a high-resolution one, either of which
 * may be absent. The constructor resolves both through the page's available files and logs each
 * one not found. attach adds a view whose drawables are acquired from the container's bitmap
 * cache, and detach clears them from the view and releases them back. The element is kept while at
 * least one source exists.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.graphics.BitmapCache;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;
import de.evlator.graphics.PrepareableDrawable;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

class DataImageObject extends AbstractDataObject {

	private static final String JSON_PROP_SOURCE = "source";

	private static final String JSON_PROP_SOURCE_HIGH = "source-high";

	static final String TYPE = "image";

	File aSource;

	File aSourceHigh;

	DataImageObject(final Page page, final AbstractDataObject parent, final File path, final JSONObject source, final Collection<Map.Entry<AbstractDataObject, JSONObject>> container) {
		super(page, parent, path, source, container);

		File file;

		final Document document = getDocument();

		file = document.normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE));
		if (file != null) {
			file = page.getAvailableFile(file);
			if (file == null) {
				// file is already null here, so normalize runs again to rebuild the unresolved
				// path for the message.
				Log.w(this, this + "\n  source: " + document.normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE)) + " not found");
			}
		}
		aSource = file;

		file = document.normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE_HIGH));
		if (file != null) {
			file = page.getAvailableFile(file);
			if (file == null) {
				Log.w(this, this + "\n  source-high: " + document.normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE_HIGH)) + " not found");
			}
		}
		aSourceHigh = file;

	}

	@Override
	void attach(final InternalContainerView parent) {
		if ((aSource != null) || (aSourceHigh != null)) {
			final InternalView view = new InternalView(parent);

			// set this listener to eat all touch events, because the engine SHOULD handle them
			if (!parent.isClickable()) {
				view.setOnTouchListener(aOnTouchEatListener);
			}

			apply(view);

			parent.addView(view, this);

			// Read once, after the view is added; it only picks the cache flag for the normal
			// source.
			final boolean isVisible = isSurfaceRectVisible();
			if ((aSource != null) && (aSourceHigh != null)) {
				// The acquire flags depend on whether the surface rect is visible: immediate when
				// visible, queued otherwise; the high source is always queued on draw.
				view.setDrawable(setBounds(parent.acquire(aSource, isVisible ? BitmapCache.FLAG_IMMEDIATE : BitmapCache.FLAG_QUEUED), this));
				view.setDrawableHigh(setBounds(parent.acquire(aSourceHigh, BitmapCache.FLAG_ON_DRAW_QUEUED), this));
			} else if (aSource != null) {
				view.setDrawable(setBounds(parent.acquire(aSource, isVisible ? BitmapCache.FLAG_IMMEDIATE : BitmapCache.FLAG_QUEUED), this));
			} else if (aSourceHigh != null) {
				// With only a high source, it is queued like an invisible normal source.
				view.setDrawableHigh(setBounds(parent.acquire(aSourceHigh, BitmapCache.FLAG_QUEUED), this));
			}
		}
	}

	@Override
	void detach(final InternalContainerView parent, final View view, final boolean removeFromParent) {
		// The base detach runs first; then each drawable is removed from the view before it is
		// released, so the view does not keep a released drawable.
		super.detach(parent, view, removeFromParent);

		final InternalView v = (InternalView) view;

		final PrepareableDrawable aDrawable = v.getDrawable();
		if (aDrawable != null) {
			v.setDrawable(null);

			parent.release(aDrawable);
		}

		final PrepareableDrawable aDrawableHigh = v.getDrawableHigh();
		if (aDrawableHigh != null) {
			v.setDrawableHigh(null);

			parent.release(aDrawableHigh);
		}
	}

	@Override
	boolean isUseless() {
		// Useless only when both sources are missing and the base is useless too; for example,
		// finding only source-high gives false.
		return !((aSource != null) || (aSourceHigh != null) || !super.isUseless());
	}
}
