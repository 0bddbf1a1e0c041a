/*
 * Hosts a platform video view inside an engine view, with an optional preview drawable painted
 * while the video is not playing and an optional controller bar along the bottom edge. Playback
 * follows the engine's visibility. onGlobalVisible and onResume show and start the video when
 * autoplay is set, or show it paused when there is no preview. onGlobalInvisible and onPause pause
 * and hide it. The autoplay, loop and frame settings are read again in the media player callbacks.
 * onMeasure sizes the video at the engine scale and shrinks it back by the inverse factor around a
 * top-left pivot.
 */
package de.evlator.engine.internal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.engine.util.Log;
import de.evlator.engine.widget.MediaControllerView;
import de.evlator.engine.widget.VideoView;
import de.evlator.graphics.PrepareableDrawable;

class InternalVideoView extends InternalView {

	/**
	 * Chooses which still frame remains when the video is not playing: FIRST seeks near the start,
	 * LAST near the end, and NONE hides the video after completion.
	 */
	enum ShowFrameType {
		FIRST, LAST, NONE
	}

	// displays the stream
	private VideoView aVideoView;

	/**
	 * Holds only the video view and lays it out at the origin with its measured size; child
	 * clipping is off so the scaled video is not cut to the container bounds.
	 */
	private ViewGroup aContainer;

	private MediaControllerView aMediaControllerView;

	/**
	 * Drawn under the children whenever the video is not playing; while it is set, completion
	 * hides the video so the preview shows again.
	 */
	private PrepareableDrawable aPreviewDrawable;

	// contains the path to the movie
	private Uri aSource;

	// autoplay the stream
	private boolean aAutoPlay;

	// loop the stream
	private boolean aLoop;

	private boolean aHasControls;

	/**
	 * True between onGlobalVisible and onGlobalInvisible; onPause, onResume, setAutoPlay and
	 * resolveClientRect act on the video only while it is set.
	 */
	private boolean aGlobalVisible;

	private ShowFrameType aShowFrameType = ShowFrameType.LAST;

	/**
	 * aTmpLoc1 receives the current window position and aTmpLoc2 keeps the last one seen, so a
	 * layout is requested only when the view has moved.
	 */
	private int[] aTmpLoc1 = new int[2];

	private int[] aTmpLoc2 = new int[2];

	InternalVideoView(final AbstractEngineView view) {
		super(view);
		setClientRectTracking(true);
		setWillNotDraw(false);

		aContainer = new ViewGroup(getContext()) {
			@Override
			protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
				if (aVideoView != null && aVideoView.getVisibility() != View.GONE) {
					final int w = aVideoView.getMeasuredWidth();
					final int h = aVideoView.getMeasuredHeight();
					aVideoView.layout(0, 0, w, h);
				}
			}
		};
		aContainer.setClipChildren(false);

		aVideoView = new VideoView(getContext());
		aVideoView.setWillNotDraw(false);
		aVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(final MediaPlayer aMediaPlayer) {
				// A preview or NONE hides the video so the preview or nothing shows, FIRST rewinds
				// to the start, and LAST leaves the player on its final frame.
				if (aPreviewDrawable != null || aShowFrameType == ShowFrameType.NONE) {
					aVideoView.setVisibility(View.GONE);
				} else if (aShowFrameType == ShowFrameType.FIRST) {
					aMediaPlayer.seekTo(0);
				}
			}
		});
		aVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer aMediaPlayer) {
				Log.d(InternalVideoView.this, ".onPrepared(...) - " + aSource);
				// setLoop reaches the player only once it exists, so the flag is applied again on
				// every prepare.
				aMediaPlayer.setLooping(aLoop);
				if (!aAutoPlay) {
					if (aShowFrameType == ShowFrameType.FIRST) {
						// Without autoplay, seek one millisecond in or one before the end so a
						// still frame shows; for a 10000 ms clip LAST seeks to 9999.
						aVideoView.seekTo(1);
					} else if (aShowFrameType == ShowFrameType.LAST) {
						aVideoView.seekTo(aVideoView.getDuration() - 1);
					}
				}
			}
		});
		aVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer aMediaPlayer, final int aWhat, final int aExtra) {
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				aMediaPlayer.stop();
				detach();
				return true;
			}
		});
		// A top-left pivot makes the scale set in onMeasure shrink toward the origin, where the
		// container places the video.
		aVideoView.setPivotX(0);
		aVideoView.setPivotY(0);
		aVideoView.setVideoURI(aSource);
		if (aHasControls) {
			aMediaControllerView = new MediaControllerView(getContext());
		}
		aVideoView.setVisibility(View.GONE);
		aContainer.addView(aVideoView);
		addView(aContainer);
	}

	InternalVideoView(final InternalView aParent) {
		this(aParent.aParent);
	}

	@Override
	protected void onGlobalVisible() {
		super.onGlobalVisible();
		Log.e(this, ".onGlobalVisibile()");
		if (aHasControls) {
			aVideoView.setMediaController(aMediaControllerView);
		}
		aGlobalVisible = true;
		if (aAutoPlay) {
			aVideoView.setVisibility(View.VISIBLE);
			aVideoView.start();
		} else if (aPreviewDrawable == null) {
			aVideoView.setVisibility(View.VISIBLE);
			aVideoView.pause();
		}
	}

	@Override
	protected void onGlobalInvisible() {
		super.onGlobalInvisible();
		Log.e(this, ".onGlobalInvisibile()");
		aGlobalVisible = false;
		if (aVideoView != null) {
			aVideoView.pause();
			aVideoView.setVisibility(View.GONE);
			aVideoView.setMediaController(null);
		}
	}

	@Override
	void onPause() {
		super.onPause();
		// Acts only while globally visible; onResume restores the state by the same rules as
		// onGlobalVisible.
		if (aGlobalVisible && aVideoView != null) {
			aVideoView.pause();
			aVideoView.setVisibility(View.GONE);
		}
	}

	@Override
	void onResume() {
		super.onResume();
		if (aGlobalVisible) {
			if (aHasControls) {
				aVideoView.setMediaController(aMediaControllerView);
			}
			if (aAutoPlay) {
				aVideoView.setVisibility(View.VISIBLE);
				aVideoView.start();
			} else if (aPreviewDrawable == null) {
				aVideoView.setVisibility(View.VISIBLE);
				aVideoView.pause();
			}
		}
	}

	public boolean isAutoPlay() {
		return aAutoPlay;
	}

	public void setAutoPlay(final boolean aValue) {
		if (aAutoPlay != aValue) {
			// Turning autoplay on while visible starts playback at once; turning it off does not
			// pause a running video.
			if (aGlobalVisible && aValue) {
				aVideoView.setVisibility(View.VISIBLE);
				aVideoView.start();
			}
			aAutoPlay = aValue;
		}
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// The preview is painted before the children so a visible video covers it; it is drawn
		// only when both prepare and canDraw return true.
		if (aPreviewDrawable != null && !aVideoView.isPlaying()) {
			if (aPreviewDrawable.prepare() && aPreviewDrawable.canDraw()) {
				aPreviewDrawable.draw(canvas);
			}
		}
		super.dispatchDraw(canvas);
	}

	public boolean hasControls() {
		return aHasControls;
	}

	public void setControls(final boolean aValue) {
		if (aHasControls != aValue) {
			// The controller is created lazily and kept when controls are switched off, so
			// switching them on again reuses it.
			if (aValue) {
				if (aMediaControllerView == null) {
					aMediaControllerView = new MediaControllerView(getContext());
				}
				if (aVideoView != null) {
					aVideoView.setMediaController(aMediaControllerView);
				}
			} else if (aMediaControllerView != null) {
				aMediaControllerView.hide();
				if (aVideoView != null) {
					aVideoView.setMediaController(null);
				}
			}
			aHasControls = aValue;
		}
	}

	public boolean isLoop() {
		return aLoop;
	}

	public void setLoop(final boolean aValue) {
		if (aLoop != aValue) {
			if (aVideoView != null) {
				final MediaPlayer aMediaPlayer = aVideoView.getMediaPlayer();
				if (aMediaPlayer != null) {
					aMediaPlayer.setLooping(aValue);
				}
			}
			aLoop = aValue;
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// With controls enabled, touches are reported as handled even when the superclass does not
		// handle them.
		return super.onTouchEvent(event) || aHasControls;
	}

	@Override
	protected boolean verifyDrawable(final Drawable who) {
		// Accepting the preview lets its invalidation callbacks redraw this view.
		if (who == aPreviewDrawable) {
			return true;
		}
		return super.verifyDrawable(who);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a data object no measured size is set here.
		if (aDataObject != null) {
			setMeasuredDimension(aDataObject.getWidth(), aDataObject.getHeight());
		}

		aContainer.measure(widthMeasureSpec, heightMeasureSpec);

		// Worked example: a spec size of 400 with scale 2 gives a measured width of ceil(800) =
		// 800. dScale is then 400/800 = 0.5, and the view scale factor is also 0.5.
		if (aVideoView != null) {
			if (aVideoView.getVisibility() != View.GONE) {
				final float scale = getScale();
				final int width = (int) Math.ceil(MeasureSpec.getSize(widthMeasureSpec) * scale);
				final int height = (int) Math.ceil(MeasureSpec.getSize(heightMeasureSpec) * scale);
				// The video is measured at the engine's scaled resolution, and the inverse scale
				// makes it span the unscaled spec width on screen.
				final float dScale = (float) MeasureSpec.getSize(widthMeasureSpec) / (float) width;
				final float scaleFactor = dScale;
				aVideoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
				aVideoView.setScaleX(scaleFactor);
				aVideoView.setScaleY(scaleFactor);
			}
		}

		if (aHasControls && aMediaControllerView != null) {
			// An unspecified height is passed through; any other mode becomes AT_MOST so the
			// controller can be shorter than the view.
			switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.UNSPECIFIED:
				aMediaControllerView.measure(widthMeasureSpec, heightMeasureSpec);
				break;

			default:
				aMediaControllerView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
				break;
			}
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		aContainer.layout(0, 0, aContainer.getMeasuredWidth(), aContainer.getMeasuredHeight());
		if (aHasControls && aMediaControllerView != null) {
			final int w = r - l;
			final int h = b - t;
			// The controller spans the full width and sits on the bottom edge at its measured
			// height.
			aMediaControllerView.layout(0, h - aMediaControllerView.getMeasuredHeight(), w, h);
		}
	}

	void detach() {
		if (aVideoView != null) {
			aVideoView.setVisibility(View.GONE);
			aVideoView.stopPlayback();
		}
		// Relies on the controller existing whenever controls are on.
		if (aHasControls) {
			aMediaControllerView.hide();
			if (aVideoView != null) {
				aVideoView.setMediaController(null);
			}
		}
	}

	void setSource(final Uri aUri) {
		aSource = aUri;
		if (aVideoView != null) {
			// The URI is kept in aSource for logging and handed to the video view straight away.
			aVideoView.setVideoURI(aUri);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		if (aPreviewDrawable != null) {
			aPreviewDrawable.setBounds(0, 0, w, h);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setPreviewDrawable(final PrepareableDrawable aValue) {
		if (aPreviewDrawable != aValue) {
			if (aPreviewDrawable != null) {
				aPreviewDrawable.setCallback(null);
			}
			aPreviewDrawable = aValue;
			if (aPreviewDrawable != null) {
				// Bounds use the current size, which is zero before the first layout;
				// onSizeChanged updates them later.
				aPreviewDrawable.setBounds(0, 0, getWidth(), getHeight());
				aPreviewDrawable.setCallback(this);
			}
			invalidate();
		}
	}

	@Override
	void resolveClientRect(final boolean reset) {
		super.resolveClientRect(reset);
		if (aGlobalVisible) {
			getLocationInWindow(aTmpLoc1);
			// A move within the window triggers a new layout pass, which measures the video again.
			if (aTmpLoc1[0] != aTmpLoc2[0] || aTmpLoc1[1] != aTmpLoc2[1]) {
				aTmpLoc2[0] = aTmpLoc1[0];
				aTmpLoc2[1] = aTmpLoc1[1];
				requestLayout();
			}
		}
	}

	@Override
	protected void onScaleChanged() {
		super.onScaleChanged();
		// Relayout so onMeasure applies the new scale to the video.
		requestLayout();
	}

	public void setShowFrameType(final ShowFrameType aValue) {
		// Read only by later prepare and completion callbacks, so a frame already shown stays as
		// it is.
		aShowFrameType = aValue;
	}
}
