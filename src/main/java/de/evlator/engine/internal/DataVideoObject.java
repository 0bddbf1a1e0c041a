/*
 * A video object that reads autoplay (default true), controls and loop (default false), and a
 * placeholder-frame mode. It also reads two file references, the video source and a preview image.
 * Each is normalized against the folder by the document, then looked up through
 * page.getAvailableFile, with a warning logged when no file is found. attach adds an
 * InternalVideoView only when the source resolved, and detach passes the view's own detach along.
 */
package de.evlator.engine.internal;

import android.net.Uri;
import android.view.View;

import de.evlator.engine.graphics.BitmapCache;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

class DataVideoObject extends AbstractDataObject {

	final static String TYPE = "video";

	private final static String JSON_PROP_SOURCE = "source";

	private final static String JSON_PROP_IMAGE_SOURCE = "imageSource";

	private final static String JSON_PROP_AUTOPLAY = "autoplay";

	private final static String JSON_PROP_LOOP = "loop";

	private final static String JSON_PROP_HAS_CONTROLS = "hascontrols";

	private final static String JSON_PROP_PLACEHOLDER_FRAME = "placeholderFrame";

	private File aSource;

	private File aImageSource;

	private final boolean aAutoPlay;

	private final boolean aLoop;

	private final boolean aHasControls;

	private final InternalVideoView.ShowFrameType aShowFrameType;

	DataVideoObject(final Page page, final AbstractDataObject parent, final File folder, final JSONObject json,
			final Collection<Map.Entry<AbstractDataObject, JSONObject>> references) {
		super(page, parent, folder, json, references);

		this.aAutoPlay = JSONUtils.getBoolean(json, JSON_PROP_AUTOPLAY, true);
		this.aHasControls = JSONUtils.getBoolean(json, JSON_PROP_HAS_CONTROLS, false);
		this.aLoop = JSONUtils.getBoolean(json, JSON_PROP_LOOP, false);

		final String pShowFrameTypeString = JSONUtils.optString(json, JSON_PROP_PLACEHOLDER_FRAME);
		// LAST is kept unless the string names a constant. The string is upper-cased with the
		// English locale so matching does not depend on the device locale. An unknown name logs a
		// warning and keeps LAST.
		InternalVideoView.ShowFrameType pShowFrameType = InternalVideoView.ShowFrameType.LAST;
		if (pShowFrameTypeString != null) {
			try {
				pShowFrameType = InternalVideoView.ShowFrameType.valueOf(pShowFrameTypeString.toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException pException) {
				Log.w(this, this + "\n  "+ JSON_PROP_PLACEHOLDER_FRAME + ": '" + pShowFrameTypeString + "' is not supported");
			}
		}
		this.aShowFrameType = pShowFrameType;

		final File pSource = this.getDocument().normalize(folder, JSONUtils.optString(json, JSON_PROP_SOURCE));
		// The field first holds the normalized path, then the available file. It ends up null when
		// the key is missing or the file is not found, and either way attach adds nothing.
		this.aSource = pSource;
		if (pSource != null) {
			this.aSource = page.getAvailableFile(pSource);
			if (this.aSource == null) {
				Log.w(this, this + "\n  "+ JSON_PROP_SOURCE + ": " + pSource + " not found");
			}
		}

		final File pImageSource = this.getDocument().normalize(folder, JSONUtils.optString(json, JSON_PROP_IMAGE_SOURCE));
		// Resolved the same way as the source. A null result only drops the preview drawable.
		this.aImageSource = pImageSource;
		if (pImageSource != null) {
			this.aImageSource = page.getAvailableFile(pImageSource);
			if (this.aImageSource == null) {
				Log.w(this, this + "\n  "+ JSON_PROP_IMAGE_SOURCE + ": " + pImageSource + " not found");
			}
		}
	}

	@Override
	void attach(final InternalContainerView parent) {
		if (this.aSource != null) {
			final InternalVideoView pVideoView = new InternalVideoView(parent);
			if (this.aImageSource != null) {
				// The preview is acquired through the container from the bitmap cache, with the
				// on-draw-queued flag.
				pVideoView.setPreviewDrawable(parent.acquire(this.aImageSource, BitmapCache.FLAG_ON_DRAW_QUEUED));
			}
			pVideoView.setShowFrameType(this.aShowFrameType);
			pVideoView.setControls(this.aHasControls);
			pVideoView.setAutoPlay(this.aAutoPlay);
			pVideoView.setLoop(this.aLoop);
			pVideoView.setSource(Uri.fromFile(this.aSource));
			this.apply(pVideoView);

			parent.addView(pVideoView, this);
		}
	}

	@Override
	void detach(final InternalContainerView parent, final View view, final boolean recycle) {
		// The cast relies on the view passed in being the InternalVideoView that attach added for
		// this object.
		final InternalVideoView pVideoView = (InternalVideoView) view;
		pVideoView.detach();
	}

	@Override
	boolean isUseless() {
		// The object is useless only when neither file resolved and the base check agrees.
		return (this.aSource == null) && (this.aImageSource == null) && super.isUseless();
	}
}
