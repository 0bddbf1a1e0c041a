/*
 * Wraps the platform VideoView in a frame and acts as the MediaPlayerControl for a
 * MediaControllerView, passing playback calls straight through. The MediaPlayer from the
 * preparation callback is kept, enables the controller and is handed on to the caller's listener;
 * a new source or a stop clears it. Touches toggle the controller, and its close button reaches
 * the OnCloseListener through close().
 */
package de.evlator.engine.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Plays a video in an android.widget.VideoView, with a {@link MediaControllerView} anchored at
 * this view's parent, access to the prepared MediaPlayer, and a close request that the
 * controller's close button sends.
 */
public class VideoView extends FrameLayout
	implements MediaControllerView.MediaPlayerControl
{
	/**
	 * Told when the controller's close button is pressed.
	 */
	public interface OnCloseListener
	{
		void onClose();
	}

	private final android.widget.VideoView aVideo;

	private MediaControllerView aMediaController;

	/**
	 * Set only in onPrepared and cleared on each new source or stop, so non-null means the current
	 * source is prepared.
	 */
	private MediaPlayer aMediaPlayer;

	private MediaPlayer.OnPreparedListener aOnPreparedListener;

	private OnCloseListener aOnCloseListener;

	public VideoView(Context pContext)
	{
		super(pContext);
		aVideo = new android.widget.VideoView(pContext);
		aVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer pMediaPlayer)
			{
				// Stored before the caller's listener runs, so getMediaPlayer already answers
				// inside it.
				aMediaPlayer = pMediaPlayer;
				if (aMediaController != null)
				{
					// setMediaController disabled the controls while unprepared; they turn on
					// here.
					aMediaController.setEnabled(true);
				}
				if (aOnPreparedListener != null)
				{
					aOnPreparedListener.onPrepared(pMediaPlayer);
				}
			}
		});
		// Centred at its own size in the frame.
		addView(aVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener pListener)
	{
		aOnPreparedListener = pListener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener pListener)
	{
		aVideo.setOnCompletionListener(pListener);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener pListener)
	{
		aVideo.setOnErrorListener(pListener);
	}

	public void setOnCloseListener(OnCloseListener pListener)
	{
		aOnCloseListener = pListener;
	}

	public void setVideoPath(String pPath)
	{
		// Cleared before loading so neither getMediaPlayer nor a newly set controller sees the
		// previous source's player.
		aMediaPlayer = null;
		aVideo.setVideoPath(pPath);
	}

	public void setVideoURI(Uri pUri)
	{
		aMediaPlayer = null;
		aVideo.setVideoURI(pUri);
	}

	/**
	 * @return the player once prepared, null before and after stopPlayback()
	 */
	public MediaPlayer getMediaPlayer()
	{
		return aMediaPlayer;
	}

	public MediaControllerView getMediaController()
	{
		return aMediaController;
	}

	/**
	 * Takes the old controller out and anchors the new one at this view's parent.
	 */
	public void setMediaController(MediaControllerView pController)
	{
		// Only a different controller is detached, so setting the same one again doesn't hide it.
		if (aMediaController != null && aMediaController != pController)
		{
			aMediaController.detach();
		}
		aMediaController = pController;
		if (pController != null)
		{
			pController.setMediaPlayer(this);
			// Anchored at the parent so the controls can lie over the video's area; with no
			// parent, this frame itself takes them.
			pController.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
			// Stays disabled until onPrepared when no source has been prepared.
			pController.setEnabled(aMediaPlayer != null);
		}
	}

	public void stopPlayback()
	{
		aVideo.stopPlayback();
		aMediaPlayer = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent)
	{
		if (pEvent.getAction() == MotionEvent.ACTION_DOWN && aMediaController != null)
		{
			if (aMediaController.isShowing())
			{
				aMediaController.hide();
			}
			else
			{
				aMediaController.show();
			}
		}
		// Every touch is consumed, so the gesture goes no further; only the down event toggles the
		// controller.
		return true;
	}

	@Override
	public void start()
	{
		aVideo.start();
	}

	@Override
	public void pause()
	{
		aVideo.pause();
	}

	@Override
	public int getDuration()
	{
		return aVideo.getDuration();
	}

	@Override
	public int getCurrentPosition()
	{
		return aVideo.getCurrentPosition();
	}

	@Override
	public void seekTo(int pPosition)
	{
		aVideo.seekTo(pPosition);
	}

	@Override
	public boolean isPlaying()
	{
		return aVideo.isPlaying();
	}

	@Override
	public int getBufferPercentage()
	{
		return aVideo.getBufferPercentage();
	}

	@Override
	public boolean canPause()
	{
		return aVideo.canPause();
	}

	@Override
	public boolean canSeekBackward()
	{
		return aVideo.canSeekBackward();
	}

	@Override
	public boolean canSeekForward()
	{
		return aVideo.canSeekForward();
	}

	@Override
	public int getAudioSessionId()
	{
		return aVideo.getAudioSessionId();
	}

	@Override
	public boolean isFullScreen()
	{
		// No full screen mode: always false, and toggleFullScreen does nothing.
		return false;
	}

	@Override
	public void toggleFullScreen()
	{
	}

	@Override
	public void close()
	{
		if (aOnCloseListener != null)
		{
			aOnCloseListener.onClose();
		}
	}
}
