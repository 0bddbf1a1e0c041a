/*
 * Shows a floating popup inviting the user to rate the app, and tracks its display and each button
 * choice. The static startActivity finds a usable context and skips the launch when the popup is
 * already current. It also moves to the main thread before starting the popup. Once the popup is
 * shown, the yes button opens the store link and the no button closes it, and either choice or any
 * pause finishes the popup.
 */
package de.evlator.gong.app;

import java.lang.reflect.Method;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.gong.base.R;
import de.evlator.util.IFloatingActivity;
import de.evlator.engine.util.Log;

public class RatingInvitationActivity extends AnalyticsActivity implements IFloatingActivity {
	private static final String TRACK_EVENT_CATEGORY = "Rating";
	private static final String TRACK_EVENT_ACTION_OPEN = "Show_Rating_Hint";
	private static final String TRACK_EVENT_ACTION_CLICK = "Click";
	private static final String TRACK_EVENT_LABEL_LAYER = "Layer";
	private static final String TRACK_EVENT_LABEL_SHOW = "Yes_Rate_App";
	private static final String TRACK_EVENT_LABEL_CLOSE = "No_Thanks";

	@Override
	protected void onCreate( final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		// Clears the not-focusable flag so the popup window can take input focus.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		final Window window = getWindow();
//noinspection ConstantConditions
		if (window != null) {
			try {
				// The method is looked up by reflection, so a window without it throws, the error
				// is swallowed, and the popup just won't close on an outside touch.
				final Method aMethod = window.getClass().getMethod("setCloseOnTouchOutside", boolean.class);
				aMethod.invoke(window, true);
			} catch (Throwable cce) {
				//ignore, for method not available
			}
		}
		
		setContentView( R.layout.popup_rating_invitation);

		final View aButton = findViewById( R.id.popupdialog_button_yes);
//noinspection ConstantConditions
		if (aButton != null) {
			aButton.setOnClickListener(this::onRedirect);
		}
		final View aNoButton = findViewById( R.id.popupdialog_button_no);
//noinspection ConstantConditions
		if (aNoButton != null) {
			aNoButton.setOnClickListener(this::onClose);
		}				
	}

	@Override
	protected void onResume() {
		super.onResume();
		AbstractApplication.setRatingInfoShown(this);

// Tracking
		trackPageView("/RatingInfoView");
		trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_OPEN, TRACK_EVENT_LABEL_LAYER, -1);
		}

	private void onRedirect(View view) {
// Tracking
		trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_SHOW, -1);

		final String playUrl = getResources().getString(R.string.play_store_link);
		// With an empty link nothing is launched but the popup still finishes below, and a missing
		// handler for the link is only logged.
		if (!TextUtils.isEmpty(playUrl)) {
			try {
				Intent aBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
				aBrowserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(aBrowserIntent);
			} catch (ActivityNotFoundException e) {
				Log.e(RatingInvitationActivity.this, e);
			}
		}
		
		finish();
	}	
	
	@Override
	protected void onPause() {
		super.onPause();

		// Finishing on pause means the popup never comes back once the user leaves it, for example
		// when the store opens.
		finish();
	}
	
	public void onClose( final View _view) {
// Tracking
        trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_CLOSE, -1);
        finish();
    }
	
	/**
	 * Returns true when the popup is launched, posted for launch or already current, and false for
	 * null, an application context that is not AbstractApplication, or no live activity. Example:
	 * called with the application context from a worker thread while an activity is alive, it
	 * swaps in that activity, posts a re-call to the main looper and returns true before the
	 * launch happens.
	 */
	public static boolean startActivity( Context context) {
		if ( context != null)
		{
			if ( context == context.getApplicationContext())
			{
				if ( context instanceof AbstractApplication)
					context = ((AbstractApplication) context).getActivity();
				else
					return false;
				if ( context instanceof RatingInvitationActivity)
					return true;
				if ( context == null || ((Activity) context).isFinishing()
						|| ((Activity) context).isDestroyed())
					return false;
			}
			else if ( context instanceof RatingInvitationActivity)
				return true;
			if ( context.getMainLooper().getThread() != Thread.currentThread())
			{
				final Context c = context;
				// The posted re-call gets the resolved activity, so it runs its checks again on
				// the main thread.
				new Handler( context.getMainLooper()).post(() -> startActivity(c));
			}
			else
				context.startActivity( new Intent( context, RatingInvitationActivity.class));
			return true;
		}
		return false;
	}

	@Override
	public void foo() {
	}
}
