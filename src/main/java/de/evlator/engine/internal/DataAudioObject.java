/*
 * Plays an audio file as a page element, starting and stopping playback as the element becomes
 * visible or hidden. The constructor reads autoplay and controls (default true) and loop (default
 * false) and resolves the source file. attach wraps an AudioView in an InternalView that sizes it
 * to the object and forwards start and stop, and detach stops playback. Without an existing source
 * file no view is added.
 */
package de.evlator.engine.internal;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;
import de.evlator.engine.widget.AudioView;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

class DataAudioObject extends AbstractDataObject {

	private static final String JSON_PROP_AUTOPLAY = "autoplay";
	private static final String JSON_PROP_HAS_CONTROLS = "hascontrols";
	private static final String JSON_PROP_LOOP = "loop";
	private static final String JSON_PROP_SOURCE = "source";

	static final String TYPE = "audio";

	private final boolean aAutoPlay;

	private final boolean aHasControls;

	private final boolean aLoop;

	private File aSource;

	DataAudioObject(final Page page, final AbstractDataObject parent, final File path, final JSONObject source, final Collection<Map.Entry<AbstractDataObject, JSONObject>> container) {
		super(page, parent, path, source, container);

		aAutoPlay = JSONUtils.getBoolean(source, JSON_PROP_AUTOPLAY, true);

		aHasControls = JSONUtils.getBoolean(source, JSON_PROP_HAS_CONTROLS, true);

		aLoop = JSONUtils.getBoolean(source, JSON_PROP_LOOP, false);

		File file = getDocument().normalize(path, JSONUtils.optString(source, JSON_PROP_SOURCE));

		if (file != null) {
			file = page.getFile(file);
			// A missing file is logged and dropped, so attach adds nothing and isUseless reports
			// the object as useless if the base agrees.
			if (!file.exists()) {
				Log.w(this, this + "\n  source: " + file + " not found");
				file = null;
			}
		}
		aSource = file;
	}

	@Override
	void attach(final InternalContainerView parent) {
		if (aSource != null) {
			final AudioView view = new AudioView(parent.getContext(), aHasControls) {
				// some layouts are animated/fading over some time,
				// which is done by changing the alpha of the affected view.
				// here we just detect a change of the alpha value and deliver it to the data object.
				@Override
				protected boolean onSetAlpha(final int alpha) {
					updateVisibility(this, alpha);

					return super.onSetAlpha(alpha);
				}

				@Override
				public void setVisibility(final int visibility) {
					// Acts only on a real change: turning visible starts playback when autoplay is
					// set, and any other change stops it.
					if (getVisibility() != visibility) {
						if (visibility == View.VISIBLE) {
							if (aAutoPlay) {
								start();
							}
						} else {
							stopPlayback();
						}
					}

					super.setVisibility(visibility);
				}

				@Override
				protected void onVisibilityChanged(final View changedView, final int visibility) {
					// Plays only when the changed view, this view and all its ancestors are
					// visible; any hidden ancestor stops playback.
					if ((visibility == View.VISIBLE) && (getVisibility() == View.VISIBLE) && isShown()) {
						if (aAutoPlay) {
							start();
						}
					} else {
						stopPlayback();
					}

					super.onVisibilityChanged(changedView, visibility);
				}
			};
			view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
					mp.setLooping(aLoop);
				}
			});

			view.setURI(Uri.fromFile(aSource));

			// surround the audio view with an own view,
			// which sizes it to the data object and passes start/stop on as visibility changes
			final InternalView view2 = new InternalView(parent) {
				@Override
				protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
					final View child = getChildAt(0);
					if (child != null) {
						// The child always gets exactly the data object's width and height,
						// whatever the parent offers.
						child.measure(MeasureSpec.makeMeasureSpec(aDataObject.getWidth(), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(aDataObject.getHeight(), MeasureSpec.EXACTLY));
					}

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

				@Override
				protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
					super.onLayout(changed, left, top, right, bottom);

					final View child = getChildAt(0);
					if (child != null) {
						child.layout(0, 0, right - left, bottom - top);
					}
				}

				@Override
				void onStart() {
					// Starting re-sends the wrapper's current visibility down to the audio view,
					// so a visible autoplay element starts again; stopping sends GONE, which stops
					// playback.
					dispatchVisibilityChanged(this, getVisibility());

					super.onStart();
				}

				@Override
				void onStop() {
					dispatchVisibilityChanged(this, View.GONE);

					super.onStop();
				}
			};
			// -1 is MATCH_PARENT for both width and height.
			view2.addView(view, -1, -1);

			apply(view2);

			parent.addView(view2, this);

			// Covers a view that is already shown when added, where no visibility change triggers
			// the start.
			if (aAutoPlay && view.isShown()) {
				view.start();
			}
		}
	}

	/**
	 * Stops playback through the wrapper's onStop; the base detach is not called here, and the
	 * view must be the InternalView wrapper.
	 */
	@Override
	void detach(final InternalContainerView parent, final View view, final boolean removeFromParent) {
		((InternalView) view).onStop();
	}

	@Override
	boolean isUseless() {
		// Useless only when there is no source and the base also finds the object useless; for
		// example, no source but a useful base gives false.
		return !((aSource != null) || !super.isUseless());
	}
}
