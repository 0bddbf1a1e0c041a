/*
 * Non-cancelable loading dialog that runs one subscriber request through the SessionHandler and
 * reports the outcome to its caller. The extras set by the createIntent overloads decide the
 * request: with a token it confirms a purchase, without one it only checks the subscriber number.
 * Each callback writes the message under EXTRA_SUBSCRIBER_MESSAGE and finishes with RESULT_OK or
 * RESULT_CANCELED. On failure, NetworkDownActivity may take over instead.
 */
package de.evlator.tvdirekt.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.app.AbstractDialogActivity;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.session.SessionHandler;

public class SubscriberProgressActivity extends AbstractDialogActivity implements SessionHandler.SubscriberCheckListener, SessionHandler.SubscriberConfirmListener {
	public final static String EXTRA_SUBSCRIBER_MESSAGE = "subscriberMessage";	
	
	/**
	 * Blocks a second request when onRefresh runs again while one is still pending; every callback
	 * clears it.
	 */
	private boolean aRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		setContentView(R.layout.popup_loading);

		((TextView)findViewById(de.tabjet.base.R.id.popupdialog_message)).setText("Vorgang läuft");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		if (!aRunning) {
			aRunning = true;

			final Intent intent = getIntent();

			// A token extra, set only by the four-argument createIntent, selects the confirm
			// request.
			if (intent.hasExtra("token")) {
				getSessionHandler().subscriberConfirm(
						intent.getStringExtra("subscriber"),
						intent.getStringExtra("orderId"),
						intent.getStringExtra("token"),
						this
						);
			}
			else {
				getSessionHandler().subscriberCheck(intent.getStringExtra("subscriber"), this);
			}
		}
	}

	@Override
	public void onSubscriberCheckSuccess(String message) {
		aRunning = false;

		final Intent intent = getIntent();
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
		// The result is the launch intent itself, so the caller also gets back the original extras
		// such as "subscriber".
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSubscriberCheckFailure(String message) {
		aRunning = false;

		// When startActivityIfDown returns true, this dialog neither sets a result nor finishes.
		if (!NetworkDownActivity.startActivityIfDown(this)) {
			final Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public void onSubscriberConfirmSuccess(String message) {
		aRunning = false;

		final Intent intent = getIntent();
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSubscriberConfirmFailure(String message) {
		aRunning = false;

		if (!NetworkDownActivity.startActivityIfDown(this)) {
			final Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	public static Intent createIntent(final Context activity, final String subscriber) {
		final Intent intent = new Intent(activity, SubscriberProgressActivity.class);
		// Limits the intent to this app's own package.
		intent.setPackage(activity.getPackageName());
		intent.putExtra("subscriber", subscriber);
		return intent;
	}

	public static Intent createIntent(final Context activity, final String subscriber, final String orderId, final String token) {
		final Intent intent = new Intent(activity, SubscriberProgressActivity.class);
		intent.setPackage(activity.getPackageName());
		intent.putExtra("subscriber", subscriber);
		intent.putExtra("orderId", orderId);
		intent.putExtra("token", token);
		return intent;
	}
}
