/*
 * Dialog that saves the edited channel groups, then the edited profile, one request at a time. The
 * intent flags say which parts to save. Each success callback runs saveNext for the next part
 * until none is left, and the first failure ends the dialog. The last server message goes into the
 * result.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Blocking progress dialog that saves the user's edited channel groups, then the edited profile,
 * on the server; returns RESULT_OK when every part was saved, else RESULT_CANCELED, with the
 * server's message.
 */
public class SaveSettingsProgressActivity extends AbstractDialogActivity implements SessionHandler.ProfileListener {
	private static final String	EXTRA_CHANNELS			= "saveSettingsChannels";
	private static final String	EXTRA_PROFILE			= "saveSettingsProfile";
	public static final String	EXTRA_SAVE_MESSAGE		= "saveSettingsMessage";

	private boolean				aRunning;
	/**
	 * These flags mark parts already sent, so each saveNext call moves on to the next part.
	 */
	private boolean				aChannelsSent;
	private boolean				aProfileSent;
	/**
	 * Holds the latest server message; a later success overwrites an earlier one.
	 */
	private String				aMessage;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCancelable(false);
		setContentView(R.layout.popup_settings_progress);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Einstellungen werden gespeichert …");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		if (!aRunning) {
			aRunning = true;
			saveNext();
		}
	}

	/** Sends the next part the intent asks for; when all are sent, the dialog ends with success. */
	private void saveNext() {
		final Intent intent = getIntent();
		final AbstractSession session = AbstractSession.getInstance();
		// Channel groups go first, then the profile; with only the profile flag set, the first
		// call sends the profile.
		if (intent.getBooleanExtra(EXTRA_CHANNELS, false) && !aChannelsSent) {
			aChannelsSent = true;
			getSessionHandler().saveChannelGroups(session.getEditUserChannelGroups(), this);
		} else if (intent.getBooleanExtra(EXTRA_PROFILE, false) && !aProfileSent) {
			aProfileSent = true;
			getSessionHandler().saveProfile(session.getEditUserProfile(), this);
		} else {
			// Reached once no requested part is left unsent, which includes the call after the
			// last success.
			finishWith(Activity.RESULT_OK);
		}
	}

	@Override
	public void onProfileSuccess(final String message) {
		// Both save calls report through this listener, so each success moves on to the next step.
		aMessage = message;
		saveNext();
	}

	@Override
	public void onProfileFailure(final String message) {
		// The first failure stops the chain, so after a failed channel save the profile is never
		// sent.
		aMessage = message;
		finishWith(Activity.RESULT_CANCELED);
	}

	private void finishWith(final int pResultCode) {
		final Intent intent = new Intent(getIntent());
		if (aMessage != null) {
			intent.putExtra(EXTRA_SAVE_MESSAGE, aMessage);
		}
		setResult(pResultCode, intent);
		finish();
	}

	/**
	 * The dialog that saves the channel groups and/or the profile; null when there is nothing to
	 * save: neither part asked for, or no profile being edited.
	 */
	public static Intent createIntent(final Context pContext, final boolean pChannels, final boolean pProfile) {
		// For example, (false, false) gives null, and (false, true) gives null while no profile is
		// being edited.
		if ((!pChannels && !pProfile) || (pProfile && AbstractSession.getInstance().getEditUserProfile() == null)) {
			return null;
		}
		final Intent intent = new Intent(pContext, SaveSettingsProgressActivity.class);
		intent.setPackage(pContext.getPackageName());
		intent.putExtra(EXTRA_CHANNELS, pChannels);
		intent.putExtra(EXTRA_PROFILE, pProfile);
		return intent;
	}
}
