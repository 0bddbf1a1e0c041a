/*
 * Shows transport controls over a playing medium and keeps them in step with a MediaPlayerControl.
 * setAnchorView inflates the layout, wires its optional widgets and adds this FrameLayout at the
 * bottom of a container. show() makes it visible, starts a once-a-second progress refresh and
 * schedules an auto-hide, and hide() stops both. The seek bar works on a fixed 0–1000 scale mapped
 * to and from the player's duration, and a drag flag keeps the refresh from moving the thumb while
 * the user holds it. setMediaPlayer may come before or after setAnchorView, because every update
 * checks for a missing player or widget.
 */
package de.evlator.engine.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.evlator.engine.util.ResourceLookup;

import java.util.Locale;

/**
 * Play/pause button, progress bar, times and close button for a {@link MediaPlayerControl}.
 * The controls come from the layout "media_controller" (ids looked up by name: pause,
 * mediacontroller_progress, time_current, time, close; each optional). setAnchorView puts the
 * controller into the anchor, at its bottom; it stays hidden until show() unless always shown.
 */
public class MediaControllerView extends FrameLayout
{
	/**
	 * Milliseconds the no-argument show() keeps the controls up; each later show() starts the
	 * count again.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;

	/**
	 * Seek bar scale: progress 500 means half the duration, whatever its length.
	 */
	private static final int PROGRESS_MAX = 1000;

	/**
	 * Positions and durations share one unit, which formatTime treats as milliseconds.
	 */
	public interface MediaPlayerControl
	{
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		int getAudioSessionId();

		boolean isFullScreen();

		void toggleFullScreen();

		void close();
	}

	protected View mRoot;

	private MediaPlayerControl aPlayer;

	private boolean aAlwaysShown;

	/**
	 * True between show() and hide(); once false, aUpdate stops reposting itself.
	 */
	private boolean aShowing;

	private ImageButton aPauseButton;

	private SeekBar aProgress;

	private TextView aTimeCurrent;

	private TextView aTime;

	private View aCloseButton;

	/**
	 * Set while the user drags the seek bar; updateProgress returns early then, so the thumb isn't
	 * pulled back to the playing position.
	 */
	private boolean aDragging;

	private final Runnable aHide = new Runnable() {
		@Override
		public void run()
		{
			hide();
		}
	};

	/**
	 * Reschedules itself only while shown, not dragging and playing, so the loop ends on pause;
	 * show() starts it again.
	 */
	private final Runnable aUpdate = new Runnable() {
		@Override
		public void run()
		{
			updateProgress();
			if (aShowing && !aDragging && aPlayer != null && aPlayer.isPlaying())
			{
				postDelayed(this, 1000);
			}
		}
	};

	public MediaControllerView(Context pContext)
	{
		super(pContext);
		// Hidden until show(), so nothing appears before the controls are built.
		setVisibility(View.GONE);
	}

	public void setMediaPlayer(MediaPlayerControl pPlayer)
	{
		aPlayer = pPlayer;
		updatePausePlay();
	}

	/**
	 * Builds the controls and adds this controller to the anchor, or to the anchor's parent when
	 * the anchor holds no children.
	 */
	public void setAnchorView(View pAnchor)
	{
		// Drops the controls of an earlier call so a second setAnchorView doesn't stack two
		// layouts.
		removeAllViews();
		addView(makeControllerView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// A ViewGroup anchor takes the controller itself and a plain view hands it to its parent;
		// with neither, the controller is only taken out of its old parent.
		ViewGroup lTarget = pAnchor instanceof ViewGroup ? (ViewGroup) pAnchor : pAnchor != null && pAnchor.getParent() instanceof ViewGroup ? (ViewGroup) pAnchor.getParent() : null;
		// Re-anchoring to the same parent leaves it in place; adding it again would throw, since a
		// view can have only one parent.
		if (getParent() != lTarget)
		{
			if (getParent() instanceof ViewGroup)
			{
				((ViewGroup) getParent()).removeView(this);
			}
			if (lTarget != null)
			{
				lTarget.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			}
		}
		// Always-shown controllers appear at once, with no timeout.
		if (aAlwaysShown)
		{
			show(0);
		}
	}

	/**
	 * Takes the controller out of its anchor.
	 */
	void detach()
	{
		hide();
		if (getParent() instanceof ViewGroup)
		{
			((ViewGroup) getParent()).removeView(this);
		}
	}

	public void setAlwaysShown(boolean pAlwaysShown)
	{
		aAlwaysShown = pAlwaysShown;
		if (pAlwaysShown)
		{
			show(0);
		}
	}

	protected View makeControllerView()
	{
		// Inflated without a root, so the layout's own root params are dropped; addView in
		// setAnchorView supplies them.
		mRoot = View.inflate(getContext(), ResourceLookup.getResourceLayout(getContext(), "media_controller"), null);
		initControllerView(mRoot);

		return mRoot;
	}

	protected void initControllerView(View v)
	{
		// Each widget is optional: a missing id leaves its field null, and every later use checks
		// for that.
		aPauseButton = (ImageButton) findById(v, "pause");
		if (aPauseButton != null)
		{
			aPauseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView)
				{
					doPauseResume();
					// Restarts the hide timer and the progress loop, which ended when playback
					// paused.
					show();
				}
			});
		}

		aProgress = (SeekBar) findById(v, "mediacontroller_progress");
		if (aProgress != null)
		{
			aProgress.setMax(PROGRESS_MAX);
			aProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar pBar)
				{
					// Zero timeout keeps the controls up for the whole drag.
					show(0);
					aDragging = true;
				}

				@Override
				public void onProgressChanged(SeekBar pBar, int pProgress, boolean pFromUser)
				{
					if (pFromUser && aPlayer != null)
					{
						// Maps the bar scale back to player time in long arithmetic: for 7,200,000
						// ms, 7,200,000 × 1000 would overflow int; 250 seeks to 1,800,000.
						aPlayer.seekTo((int) ((long) aPlayer.getDuration() * pProgress / PROGRESS_MAX));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar pBar)
				{
					aDragging = false;
					// Restarts the hide timer and the progress loop.
					show();
				}
			});
		}

		aTimeCurrent = (TextView) findById(v, "time_current");
		aTime = (TextView) findById(v, "time");

		aCloseButton = findById(v, "close");
		if (aCloseButton != null)
		{
			aCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView)
				{
					if (aPlayer != null)
					{
						aPlayer.close();
					}
				}
			});
		}
	}

	private static View findById(View pRoot, String pName)
	{
		final int lId = ResourceLookup.getResourceId(pRoot.getContext(), pName);
		// A zero id is treated as missing, giving null without searching the tree.
		return lId == 0 ? null : pRoot.findViewById(lId);
	}

	public boolean isShowing()
	{
		return aShowing;
	}

	public void show()
	{
		show(DEFAULT_TIMEOUT);
	}

	/**
	 * Shows the controller; it hides again after pTimeout ms, never with 0 or when always shown.
	 */
	public void show(int pTimeout)
	{
		aShowing = true;
		setVisibility(View.VISIBLE);
		updatePausePlay();
		// Removing before posting keeps a single update loop however often show() is called.
		removeCallbacks(aUpdate);
		post(aUpdate);
		removeCallbacks(aHide);
		// With 0 or always shown, the hide removed above stays cancelled, so the controls stay up.
		if (pTimeout != 0 && !aAlwaysShown)
		{
			postDelayed(aHide, pTimeout);
		}
	}

	public void hide()
	{
		aShowing = false;
		removeCallbacks(aHide);
		removeCallbacks(aUpdate);
		setVisibility(View.GONE);
	}

	@Override
	public void setEnabled(boolean pEnabled)
	{
		super.setEnabled(pEnabled);
		if (aPauseButton != null)
		{
			// Enabled before a player is set; afterwards it follows canPause.
			aPauseButton.setEnabled(pEnabled && (aPlayer == null || aPlayer.canPause()));
		}
		if (aProgress != null)
		{
			// Seeking is allowed if either direction is.
			aProgress.setEnabled(pEnabled && (aPlayer == null || aPlayer.canSeekBackward() || aPlayer.canSeekForward()));
		}
	}

	private void doPauseResume()
	{
		if (aPlayer != null)
		{
			if (aPlayer.isPlaying())
			{
				aPlayer.pause();
			}
			else
			{
				aPlayer.start();
			}
			updatePausePlay();
		}
	}

	private void updatePausePlay()
	{
		if (aPauseButton != null && aPlayer != null)
		{
			aPauseButton.setImageResource(aPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		}
	}

	private void updateProgress()
	{
		if (aPlayer == null || aDragging)
		{
			return;
		}
		final int lPosition = aPlayer.getCurrentPosition();
		final int lDuration = aPlayer.getDuration();
		if (aProgress != null)
		{
			// Position as a share of 1000; 90,000 of 360,000 ms gives 250, and a zero or negative
			// duration shows 0 instead of dividing by it.
			aProgress.setProgress(lDuration > 0 ? (int) ((long) lPosition * PROGRESS_MAX / lDuration) : 0);
			// Buffer percent 40 becomes 400 on the bar's scale.
			aProgress.setSecondaryProgress(aPlayer.getBufferPercentage() * PROGRESS_MAX / 100);
		}
		if (aTimeCurrent != null)
		{
			aTimeCurrent.setText(formatTime(lPosition));
		}
		if (aTime != null)
		{
			aTime.setText(formatTime(lDuration));
		}
		updatePausePlay();
	}

	/**
	 * @return "m:ss" or "h:mm:ss"; negative times count as 0
	 */
	static String formatTime(int pMilliseconds)
	{
		// Truncates to whole seconds: 3,725,999 ms is 3725 s, shown as 1:02:05, and 65,000 ms as
		// 1:05; Locale.ROOT keeps plain ASCII digits.
		final int lSeconds = Math.max(0, pMilliseconds) / 1000;
		final int lHours = lSeconds / 3600;
		if (lHours > 0)
		{
			return String.format(Locale.ROOT, "%d:%02d:%02d", lHours, lSeconds / 60 % 60, lSeconds % 60);
		}
		return String.format(Locale.ROOT, "%d:%02d", lSeconds / 60, lSeconds % 60);
	}
}
