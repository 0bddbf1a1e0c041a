/*
 * Shows one PDF page as an element. The "source" value names a preview image and "sourceHigh" the
 * PDF file itself, and both resolve through the page's available files. attach builds an
 * InternalPDFView with the preview, the page index and the PDF file; detach releases the preview
 * to the container; and containsText searches that PDF page's text before falling back to the base
 * search.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.graphics.BitmapCache;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;
import de.evlator.graphics.PrepareableDrawable;
import de.evlator.pdfreader.PDFReader;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class DataPDFObject extends AbstractDataObject {

	private static final String JSON_PROP_SOURCE = "source";
	private static final String JSON_PROP_SOURCE_HIGH = "sourceHigh";
	private static final String JSON_PROP_PAGE = "page";

	/**
	 * Constant gate checked by attach and containsText; it is fixed to true.
	 */
	private static final boolean LIBRARY_IS_USABLE = true;

	static final String TYPE = "pdf";

	private File aPDFSource;

	private File aImageSource;

	private int aPage;

	DataPDFObject(final Page page, final AbstractDataObject parent, final File path, final JSONObject source, final Collection<Map.Entry<AbstractDataObject, JSONObject>> container) {
		super(page, parent, path, source, container);

		final Document document = getDocument();

		File file;

		file = document.normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE));
		if (file != null) {
			aImageSource = page.getAvailableFile(file);
			if (aImageSource == null) {
				Log.w(this, this + "\n  source: " + file + " not found");
			}
		}

		file = document.normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE_HIGH));
		if (file != null) {
			file = page.getAvailableFile(file);
			if (file == null) {
				Log.w(this, this + "\n  sourceHigh: " + document.normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE_HIGH)) + " not found");
			}
		}
		aPDFSource = file;

		// The JSON page number is one-based and stored zero-based: the default 1 becomes 0, and
		// "page": 3 becomes 2.
		aPage = JSONUtils.getInt(source, JSON_PROP_PAGE, 1) - 1;
	}

	@Override
	void attach(final InternalContainerView parent) {
		// A view is added when either the preview or the PDF exists; a PDF without a preview gets
		// no drawable.
		if (((aImageSource != null) || (aPDFSource != null)) && LIBRARY_IS_USABLE) {
			final InternalPDFView view = new InternalPDFView(parent);

			if (aImageSource != null) {
				// The preview is acquired immediately when the surface rect is visible, otherwise queued
				// with its size prefetched.
				view.setDrawable(setBounds(parent.acquire(aImageSource, isSurfaceRectVisible() ? BitmapCache.FLAG_IMMEDIATE : BitmapCache.FLAG_QUEUED_PREFETCH_SIZE), this));
			}

			view.setPDFPage(aPage);

			if (aPDFSource != null) {
				view.setPDFFile(aPDFSource);
			}

			apply(view);

			parent.addView(view, this);
		}
	}

	@Override
	void detach(final InternalContainerView parent, final View view, final boolean removeFromParent) {
		// The preview is cleared on the view before it is released, as for an image.
		super.detach(parent, view, removeFromParent);

		final InternalView v = (InternalView) view;
		final PrepareableDrawable preview = v.getDrawable();
		if (preview != null) {
			v.setDrawable(null);
			parent.release(preview);
		}
	}

	@Override
	boolean containsText(final String search) {
		// && binds tighter than ||, so this is true when the PDF page contains the text or when
		// the base search matches.
		return LIBRARY_IS_USABLE && (aPDFSource != null) && PDFReader.findText(aPDFSource.getAbsolutePath(), aPage, search)
			|| super.containsText(search);
	}

}
