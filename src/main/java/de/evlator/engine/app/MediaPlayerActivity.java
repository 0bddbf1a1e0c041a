/*
 * A full-screen activity that plays the video named by the intent's "url" extra, with an optional
 * "title" extra shown in the controller. A custom ViewGroup places the VideoView inside the part
 * of the screen not covered by system bars. It also holds a "loading..." overlay that sets the
 * video path on its first draw and is removed once the player is prepared. Showing the controller
 * makes the system bars visible and hiding it hides them again. aSystemUiVisibilityChanging keeps
 * these self-made changes from being read as user actions that would reopen the controller.
 * onPause saves the position, onResume seeks back and starts, and completion, an error or close
 * finishes the activity.
 */
package de.evlator.engine.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.evlator.engine.util.Log;
import de.evlator.engine.util.ResourceLookup;
import de.evlator.engine.widget.MediaControllerView;
import de.evlator.engine.widget.VideoView;

public class MediaPlayerActivity extends Activity
{
	/**
	 * True only while this class itself changes system UI visibility, so the visibility listener
	 * ignores the change.
	 */
	private boolean aSystemUiVisibilityChanging;
	private VideoView aVideoView;
	/**
	 * Playback position in milliseconds saved by onPause; 0 means nothing is saved.
	 */
	private int aPauseTime;
	/**
	 * Flags applied while the controller is hidden; onCreate replaces the initial value with
	 * hide-navigation plus fullscreen.
	 */
	private int SYSTEM_UI_VISIBILITY = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, which comes at the end of
		// this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		SYSTEM_UI_VISIBILITY = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

		ViewGroup aLayout = new ViewGroup(this) {
			private Point mSize = new Point();
			private Rect mRect = new Rect();

			@Override
			protected void onAttachedToWindow()
			{
				super.onAttachedToWindow();

				setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int vis)
					{
						// ignore changes caused by our own visibility updates
						if (!aSystemUiVisibilityChanging && !isFinishing())
						{
							// None of the hiding flags remain, so the user brought the bars back;
							// the controller is shown so the controls appear together with the
							// bars.
							if ((vis & SYSTEM_UI_VISIBILITY) == 0)
							{
								MediaControllerView aController = aVideoView.getMediaController();
								if (aController != null)
								{
									aController.show();
								}
							}
						}
					}
				});
			}

			@Override
			protected void onDetachedFromWindow()
			{
				aSystemUiVisibilityChanging = true;

				setOnSystemUiVisibilityChangeListener(null);

				aSystemUiVisibilityChanging = false;

				MediaControllerView aController = aVideoView.getMediaController();
				if (aController != null)
				{
					aController.hide();
				}
				super.onDetachedFromWindow();
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				Log.d(this, ".onMeasure("
						+ MeasureSpec.toString(widthMeasureSpec)
						+ ", "
						+ MeasureSpec.toString(heightMeasureSpec)
						+ ")");

				// measureChildren gives each child its measured size, which onLayout reads;
				// super.onMeasure sets this group's own size from the specs.
				measureChildren(widthMeasureSpec, heightMeasureSpec);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b)
			{
				Log.d(this, ".onLayout("
						+ changed + ", "
						+ l + ", "
						+ t + ", "
						+ r + ", "
						+ b + ")");

				// mSize is the full display including bars, and mRect is the part the bars leave
				// visible.
				getWindowManager().getDefaultDisplay().getRealSize(mSize);
				getWindowVisibleDisplayFrame(mRect);

				final int count = getChildCount();
				for (int i = 0; i < count; ++i)
				{
					View child = getChildAt(i);

					if (child instanceof VideoView)
					{
						int hPos = 0;
						int vPos = 0;

						if (mRect.width() > child.getMeasuredWidth())
						{
							// Centres on the full display but keeps the video inside the visible
							// frame, then makes the result frame-relative. With display 1920,
							// frame 0 to 1800 and child 1600: centre 160, limit 200, so 160. With
							// child 1700: centre 110, limit 100, so 100.
							hPos = Math.min(mRect.right - child.getMeasuredWidth(), Math.max(mRect.left, (mSize.x - child.getMeasuredWidth()) / 2)) - mRect.left;
						}

						if (mRect.height() > child.getMeasuredHeight())
						{
							vPos = Math.min(mRect.bottom - child.getMeasuredHeight(), Math.max(mRect.top, (mSize.y - child.getMeasuredHeight()) / 2)) - mRect.top;
						}

						child.layout(hPos, vPos, hPos + child.getMeasuredWidth(), vPos + child.getMeasuredHeight());
					}
					else
					{
						// all other children are placed in the bottom right corner
						int hPos = (r - l) - child.getMeasuredWidth();
						int vPos = (b - t) - child.getMeasuredHeight();
						child.layout(hPos, vPos, hPos + child.getMeasuredWidth(), vPos + child.getMeasuredHeight());
					}
				}
			}
		};
		aLayout.setBackgroundColor(Color.BLACK);

		aVideoView = new VideoView(this);
		aLayout.addView(aVideoView);

		final MediaControllerView aController = new MediaControllerView(this) {
			@Override
			protected View makeControllerView()
			{
				// The layout is looked up by name at run time; mRoot is kept as the controller's
				// root view.
				mRoot = View.inflate(getContext(), ResourceLookup.getResourceLayout(getContext(), "media_controller_fullscreen"), null);
				initControllerView(mRoot);

				return mRoot;
			}

			@Override
			public void hide()
			{
				// The bar-hiding flags are set inside the guard so that the listener does not
				// react by showing the controller again.
				aSystemUiVisibilityChanging = true;
				MediaPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_VISIBILITY);
				MediaPlayerActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				aSystemUiVisibilityChanging = false;
				super.hide();
			}

			@Override
			public void show(int timeout)
			{
				aSystemUiVisibilityChanging = true;
				// Clearing every flag and the fullscreen window flag brings the bars back together
				// with the controls.
				MediaPlayerActivity.this.getWindow().getDecorView().setSystemUiVisibility(0);
				MediaPlayerActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				aSystemUiVisibilityChanging = false;
				super.show(timeout);
			}

			@Override
			protected void initControllerView(View v)
			{
				// look up the title view id by name
				int aTitleTextIdentifier = ResourceLookup.getResourceId(getContext(), "title");
				// An id of 0 means no "title" resource was found; without a "title" extra, the
				// layout's own text remains.
				if (aTitleTextIdentifier != 0)
				{
					View aTitleText = v.findViewById(aTitleTextIdentifier);
					if (aTitleText instanceof TextView)
					{
						String aTitle = getIntent().getStringExtra("title");
						if (aTitle != null)
						{
							((TextView)aTitleText).setText(aTitle);
						}
					}
				}

				super.initControllerView(v);
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				Log.d(this, "MediaControllerView.onMeasure("
						+ MeasureSpec.toString(widthMeasureSpec)
						+ ", "
						+ MeasureSpec.toString(heightMeasureSpec)
						+ ")");

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};

		final TextView loading = new TextView(this) {
			private boolean aSent;

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// getDefaultSize returns 1 for an unspecified spec and the spec's size otherwise,
				// so the overlay takes all the space it is offered.
				setMeasuredDimension(
						getDefaultSize(1, widthMeasureSpec),
						getDefaultSize(1, heightMeasureSpec));
			}

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				Log.d(this, changed + " " + left + " " + top + " " + right + " " + bottom);
			}

			@Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				// aSent makes this run only once; posting the call lets the overlay finish drawing
				// before the video starts loading.
				if (!aSent)
				{
					aSent = true;
					post(new Runnable() {
						@Override
						public void run()
						{
							aVideoView.setVideoPath(getIntent().getExtras().getString("url"));
						}
					});
				}
			}
		};
		loading.setText("loading...");
		loading.setGravity(Gravity.CENTER);
		loading.setTextColor(Color.WHITE);
		// Paint sizes are in pixels, so 24 is scaled by density; at density 2 the text is 48 px.
		loading.getPaint().setTextSize(24 * getResources().getDisplayMetrics().density);
		loading.setBackgroundColor(Color.BLACK);
		aLayout.addView(loading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		aVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// The listener is cleared so that a later prepare cannot try to remove the overlay
				// a second time, when it no longer has a parent.
				aVideoView.setOnPreparedListener(null);
				((ViewGroup)loading.getParent()).removeView(loading);
			}
		});
		aVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				finish();
			}
		});
		aVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				finish();
				// Returning false lets the player go on to its completion callback, which also
				// calls finish.
				return false;
			}
		});
		aVideoView.setOnCloseListener(new VideoView.OnCloseListener() {
			@Override
			public void onClose()
			{
				finish();
			}
		});
		aVideoView.setMediaController(aController);

		setContentView(aLayout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restores the position that onPause saved; 0 means nothing was saved.
		if (aPauseTime != 0)
		{
			aVideoView.seekTo(aPauseTime);
			aPauseTime = 0;
		}
		aVideoView.start();

		// Posted so the controller is shown after the current pass of the UI thread.
		aVideoView.post(new Runnable() {
			@Override
			public void run()
			{
				MediaControllerView aController = aVideoView.getMediaController();
				if (aController != null)
				{
					aController.show();
				}
			}
		});
	}

	@Override
	protected void onPause()
	{
		if (aVideoView.isPlaying())
		{
			aVideoView.pause();
		}
		// The position is saved whether playback was running or paused by the user. An idle
		// player reports no position, so pausing it keeps any earlier saved time.
		int aPosition = aVideoView.getCurrentPosition();
		if (aPosition != 0)
		{
			aPauseTime = aPosition;
		}

		MediaControllerView aController = aVideoView.getMediaController();
		if (aController != null)
		{
			aController.hide();
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Playback is stopped here; the position to resume from was already saved in onPause,
		// which runs before onStop.
		aVideoView.stopPlayback();

		MediaControllerView aController = aVideoView.getMediaController();
		if (aController != null)
		{
			aController.hide();
		}
		super.onStop();
	}

	/**
	 * The View parameter gives this method the form of a click handler; it only closes the
	 * activity.
	 */
	public void onBackClicked(View aView) {
		finish();
	}
	
	/**
	 * setPackage keeps the intent within this app. A null or empty title is left out, so the
	 * controller keeps its layout's title text.
	 */
	public static Intent createIntent(Context aContext, String aUrl, String aTitle)
	{
		Intent aIntent = new Intent(aContext, MediaPlayerActivity.class);
		aIntent.setPackage(aContext.getPackageName());
		aIntent.putExtra("url", aUrl);
		if (aTitle != null && aTitle.length() > 0)
		{
			aIntent.putExtra("title", aTitle);
		}
		return aIntent;
	}
}
