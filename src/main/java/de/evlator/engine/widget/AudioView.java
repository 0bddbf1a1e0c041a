package de.evlator.engine.widget;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import de.evlator.engine.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

/**
 * Plays an audio stream inside the application.
 * Handles different states while preparing, playing,
 * pausing, seeking and finishing.
 * A {@link MediaControllerView} is attached to this view when requested in the constructor.
 *
 * @see MediaControllerView
 * @see MediaPlayer
 */
public class AudioView extends FrameLayout implements MediaControllerView.MediaPlayerControl {
	private String TAG = "AudioView";

	// all possible internal states
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	// settable by the client
	private Uri aUri;
	private Map<String, String> aHeaders;

	// all the stuff we need for playing the audio
	private int aCurrentState = STATE_IDLE;
	private int aTargetState = STATE_IDLE;
	private int aDuration;
	private int aCurrentBufferPercentage;
	private Closeable aDataSourceCloseable;

	private MediaPlayer aMediaPlayer = null;
	private boolean aCanPause;
	private boolean aCanSeekBack;
	private boolean aCanSeekForward;
	/**
	 * Zero means no pending seek, so a requested seek to position 0 is never deferred.
	 */
	private int aSeekWhenPrepared; // recording the seek position while preparing
	private boolean aInitialized;

	private MediaControllerView aMediaController;
	private MediaPlayer.OnCompletionListener aOnCompletionListener;
	private MediaPlayer.OnPreparedListener aOnPreparedListener;
	private MediaPlayer.OnErrorListener aOnErrorListener;
	private MediaPlayer.OnInfoListener aOnInfoListener;

	public AudioView(final Context pContext) {
		super(pContext);
		initAudioView(true);
	}

	public AudioView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
		initAudioView(true);
	}

	public AudioView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		initAudioView(true);
	}

	public AudioView(final Context pContext, final boolean pShowController) {
		super(pContext);
		initAudioView(pShowController);
	}

	private void initAudioView(final boolean pShowController) {
		if (!aInitialized) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			aCurrentState = STATE_IDLE;
			aTargetState = STATE_IDLE;

			if (pShowController) {
				aMediaController = new MediaControllerView(getContext());
				aMediaController.setAnchorView(this);
				aMediaController.setMediaPlayer(this);
				aMediaController.setAlwaysShown(true);
			}
		}
	}

	/**
	 * Set path to local or streaming audio file.
	 * @param pPath path of the file, or http/rtsp URL of the stream you want to play
	 */
	public void setPath(final String pPath) {
		setURI(Uri.parse(pPath));
	}

	/**
	 * Set the audio file as a content Uri. This can be used to set
	 * the audio for the AudioView from a content provider.
	 * @param pURI the Uri of the audio you want to play
	 */
	public void setURI(final Uri pURI) {
		setURI(pURI, null);
	}

	/**
	 * Set the audio file as a content uri. This can be used to set
	 * the audio for the AudioView from a content provider.
	 * @param pUri the Uri of the audio you want to play
	 * @param pAudioHeaders headers for the URL of the audio. This includes Cookie for example.
	 */
	public synchronized void setURI(final Uri pUri, final Map<String, String> pAudioHeaders) {
		// in case we've planned to free last datasource...
		if (aDataSourceCloseable != null) {
			try {
				aDataSourceCloseable.close();
			} catch (final IOException e) {
				Log.e(this, e);
			}
			aDataSourceCloseable = null;
		}

		aUri = pUri;
		aHeaders = pAudioHeaders;
		// Any pending seek belongs to the previous Uri, so a new Uri always starts at 0.
		aSeekWhenPrepared = 0;
		openAudio();
		requestLayout();
		invalidate();
	}

	/// release player
	public synchronized void stopPlayback() {
		if (aMediaPlayer != null) {
			// Unlike release(), this also clears the target state, so playback does not restart on
			// a later openAudio().
			aMediaPlayer.stop();
			aMediaPlayer.release();
			aMediaPlayer = null;
			aCurrentState = STATE_IDLE;
			aTargetState = STATE_IDLE;
			// finally we can also release the datasource
			if (aDataSourceCloseable != null) {
				try {
					aDataSourceCloseable.close();
				} catch (final IOException e) {
					Log.e(this, e);
				}
				aDataSourceCloseable = null;
			}
		}
	}

	private void openAudio() {
		if (aUri != null) {
			// Tell the music playback service to pause
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			getContext().sendBroadcast(i);

			// we shouldn't clear the target state, because somebody might have
			// called start() previously
			release(false);
			try {
				aMediaPlayer = new MediaPlayer();

				aMediaPlayer.setOnPreparedListener(mPreparedListener);
				aDuration = -1;
				aMediaPlayer.setOnCompletionListener(aCompletionListener);
				aMediaPlayer.setOnErrorListener(aErrorListener);
				aMediaPlayer.setOnInfoListener(aOnInfoListener);

				aMediaPlayer.setOnBufferingUpdateListener(aBufferingUpdateListener);
				aCurrentBufferPercentage = 0;

				boolean playerInitialized = false;
				// local files are opened through a file descriptor
				if ((aUri.getScheme() == null) || (aUri.getScheme().length() == 0) || aUri.getScheme().equalsIgnoreCase("file")) {
					final File ff = new File(aUri.getPath());
					if (ff.exists()) {
						// The RandomAccessFile must stay open while the player reads from its
						// descriptor, so it is kept in aDataSourceCloseable and only closed on
						// release, stop or a new Uri.
						aDataSourceCloseable = new RandomAccessFile(ff, "r");
						final FileDescriptor fd = ((RandomAccessFile) aDataSourceCloseable).getFD();
						if (fd.valid()) {
							aMediaPlayer.setDataSource(fd);
							Log.d(this, "opened: " + ff.toString());
							playerInitialized = true;
						} else {
							aDataSourceCloseable.close();
							aDataSourceCloseable = null;
						}
					}
				}

				// When no local descriptor was set, the Uri is handed to the player with the
				// optional headers, which covers content and network Uris.
				if (playerInitialized == false) {
					aMediaPlayer.setDataSource(getContext(), aUri, aHeaders);
				} else if (playerInitialized == false) {
					aMediaPlayer.setDataSource(getContext(), aUri);
				}

				aMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Preparation is asynchronous; the state becomes PREPARED only in
				// mPreparedListener, and until then isInPlaybackState() is false.
				aMediaPlayer.prepareAsync();
				aCurrentState = STATE_PREPARING;
				if (aMediaController != null) {
					// While preparing this always disables the controller, because
					// isInPlaybackState() is false in STATE_PREPARING.
					aMediaController.setEnabled(isInPlaybackState());
				}
			}
			catch (final IOException e) {
				Log.w(TAG, "Unable to open content: " + aUri, e);
				aCurrentState = STATE_ERROR;
				aTargetState = STATE_ERROR;
				// The internal error listener is called directly so registered client listeners
				// learn about failures to open, not only about errors from the player.
				aErrorListener.onError(aMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return;
			}
			catch (final IllegalArgumentException e) {
				Log.w(TAG, "Unable to open content: " + aUri, e);
				aCurrentState = STATE_ERROR;
				aTargetState = STATE_ERROR;
				aErrorListener.onError(aMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return;
			}
		}
	}

	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer pMediaPlayer) {
			aCurrentState = STATE_PREPARED;

			final MetaDataHack data = MetaDataHack.__MediaPlayer_getMetaData(pMediaPlayer, MetaDataHack.__MediaPlayer_METADATA_ALL, MetaDataHack.__MediaPlayer_BYPASS_METADATA_FILTER);

			// without metadata every operation is assumed to be available
			if (data != null) {
				aCanPause = !data.has(MetaDataHack.__Metadata_PAUSE_AVAILABLE) || data.getBoolean(MetaDataHack.__Metadata_PAUSE_AVAILABLE);
				aCanSeekBack = !data.has(MetaDataHack.__Metadata_SEEK_BACKWARD_AVAILABLE) || data.getBoolean(MetaDataHack.__Metadata_SEEK_BACKWARD_AVAILABLE);
				aCanSeekForward = !data.has(MetaDataHack.__Metadata_SEEK_FORWARD_AVAILABLE) || data.getBoolean(MetaDataHack.__Metadata_SEEK_FORWARD_AVAILABLE);
			} else {
				aCanPause = true;
				aCanSeekBack = true;
				aCanSeekForward = true;
			}

			if (aOnPreparedListener != null) {
				aOnPreparedListener.onPrepared(aMediaPlayer);
			}

			if (aMediaController != null) {
				aMediaController.setEnabled(true);
			}

			// The position is copied first because seekTo() resets aSeekWhenPrepared to 0 once the
			// player is in a playback state, and the copy is still needed below to decide whether
			// to show the controller.
			final int seekToPosition = aSeekWhenPrepared; // aSeekWhenPrepared may be changed after seekTo() call
			if (seekToPosition != 0) {
				seekTo(seekToPosition);
			}

			// Only a start() requested before preparation finished (or a target kept through
			// openAudio) starts playback here; otherwise the player stays prepared and paused.
			if (aTargetState == STATE_PLAYING) {
				start();
				if (aMediaController != null) {
					aMediaController.show(0);
				}
			}
			else if (!isPlaying() && ((seekToPosition != 0) || (getCurrentPosition() > 0))) {
				if (aMediaController != null) {
					aMediaController.show(0);
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener aCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer pMediaPlayer) {
			aCurrentState = STATE_PLAYBACK_COMPLETED;
			aTargetState = STATE_PLAYBACK_COMPLETED;
			if (aOnCompletionListener != null) {
				aOnCompletionListener.onCompletion(aMediaPlayer);
			}
		}
	};

	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener pListener) {
		aOnPreparedListener = pListener;
	}

	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener pListener) {
		aOnCompletionListener = pListener;
	}

	public void setOnErrorListener(final MediaPlayer.OnErrorListener pListener) {
		aOnErrorListener = pListener;
	}

	public void setOnInfoListener(final MediaPlayer.OnInfoListener pListener) {
		aOnInfoListener = pListener;
	}

	private MediaPlayer.OnErrorListener aErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer pMediaPlayer, final int pFramework_err, final int pImpl_err) {
			Log.d(TAG, "Error: " + pFramework_err + "," + pImpl_err);

			aCurrentState = STATE_ERROR;
			aTargetState = STATE_ERROR;

			if (aOnErrorListener != null) {
				aOnErrorListener.onError(aMediaPlayer, pFramework_err, pImpl_err);
			}
			// Returning true marks the error as handled, so the player does not additionally call
			// the completion listener.
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener aBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(final MediaPlayer pMediaPlayer, final int pPercent) {
			aCurrentBufferPercentage = pPercent;
		}
	};

	/**
	 * Handles the media keys while the player is in a playback state.
	 * @param pKeyCode A key code that represents the button pressed.
	 * @param pEvent   The KeyEvent object that defines the button action.
	 */
	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pEvent) {
		// Back, volume, menu and call keys are never consumed here and always go to the
		// superclass.
		final boolean isKeyCodeSupported = pKeyCode != KeyEvent.KEYCODE_BACK && pKeyCode != KeyEvent.KEYCODE_VOLUME_UP && pKeyCode != KeyEvent.KEYCODE_VOLUME_DOWN && pKeyCode != KeyEvent.KEYCODE_VOLUME_MUTE && pKeyCode != KeyEvent.KEYCODE_MENU && pKeyCode != KeyEvent.KEYCODE_CALL && pKeyCode != KeyEvent.KEYCODE_ENDCALL;
		if (isInPlaybackState() && isKeyCodeSupported) {
			if (pKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || pKeyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
				if (aMediaPlayer.isPlaying()) {
					pause();
				} else {
					start();
				}
				return true;
			} else if (pKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (!aMediaPlayer.isPlaying()) {
					start();
				}
				return true;
			} else if (pKeyCode == KeyEvent.KEYCODE_MEDIA_STOP || pKeyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				if (aMediaPlayer.isPlaying()) {
					pause();
				}
				return true;
			}
		}

		return super.onKeyDown(pKeyCode, pEvent);
	}

	@Override
	public void start() {
		if (isInPlaybackState()) {
			aMediaPlayer.start();
			aCurrentState = STATE_PLAYING;
			return;
		}
		// Outside a playback state the audio is reopened unless it is already preparing, and
		// playback is deferred until onPrepared via the target state.
		if (aCurrentState != STATE_PREPARING) {
			openAudio();
		}
		aTargetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		if (isInPlaybackState() && aMediaPlayer.isPlaying()) {
			aMediaPlayer.pause();
			aCurrentState = STATE_PAUSED;
		}
		// The target is set even when not playing, so a later onPrepared will not auto-start.
		aTargetState = STATE_PAUSED;
	}

	@Override
	public void close() {
	}

	/**
	 * Releases the player but keeps the target state so resume() can continue as requested.
	 */
	public void suspend() {
		release(false);
	}

	public void resume() {
		// Reopens from the start of the current Uri unless a seek was stored meanwhile.
		openAudio();
	}

	@Override
	public int getDuration() {
		if (isInPlaybackState()) {
			// A positive duration is cached; zero or negative values are queried again from the
			// player each time.
			if (aDuration > 0) {
				return aDuration;
			}
			aDuration = aMediaPlayer.getDuration();
			return aDuration;
		}
		// Outside a playback state the cached duration is reset and -1 is reported.
		aDuration = -1;
		return aDuration;
	}

	@Override
	public int getCurrentPosition() {
		if (isInPlaybackState()) {
			return aMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(final int pPositionMilliseconds) {
		if (isInPlaybackState()) {
			// In a playback state the seek happens at once; otherwise it is stored and applied in
			// onPrepared.
			aMediaPlayer.seekTo(pPositionMilliseconds);
			aSeekWhenPrepared = 0;
		} else {
			aSeekWhenPrepared = pPositionMilliseconds;
		}
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && aMediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		if (aMediaPlayer != null) {
			return aCurrentBufferPercentage;
		}
		return 0;
	}

	private boolean isInPlaybackState() {
		// PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states, and only with
		// an existing player.
		return (aMediaPlayer != null) && (aCurrentState != STATE_ERROR) && (aCurrentState != STATE_IDLE) && (aCurrentState != STATE_PREPARING);
	}

	@Override
	public boolean canPause() {
		return aCanPause;
	}

	@Override
	public boolean canSeekBackward() {
		return aCanSeekBack;
	}

	@Override
	public boolean canSeekForward() {
		return aCanSeekForward;
	}

	/**
	 * Get the audio session id for the player used by this AudioView. This can be used to
	 * apply audio effects to the audio track.
	 * @return The audio session, or 0 if there is no player.
	 */
	@Override
	public int getAudioSessionId() {
		if (aMediaPlayer != null) {
			return aMediaPlayer.getAudioSessionId();
		}

		return 0;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {
	}

	private synchronized void release(final boolean cleartargetstate) {
		if (aMediaPlayer != null) {
			// reset() before release() returns the player to idle regardless of its current state.
			aMediaPlayer.reset();
			aMediaPlayer.release();
			aMediaPlayer = null;
			aCurrentState = STATE_IDLE;
			if (cleartargetstate) {
				aTargetState = STATE_IDLE;
			}
			// finally we can also release the datasource
			if (aDataSourceCloseable != null) {
				try {
					aDataSourceCloseable.close();
				} catch (final IOException e) {
					Log.e(this, e);
				}
				aDataSourceCloseable = null;
			}
		}
	}
}
