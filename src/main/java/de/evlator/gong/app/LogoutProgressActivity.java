/*
 * Dialog that runs one logout through SessionHandler. Its callback sets RESULT_OK or
 * RESULT_CANCELED and finishes it. The server message is not passed on.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Blocking progress dialog that runs one logout and returns RESULT_OK or RESULT_CANCELED.
 */
public class LogoutProgressActivity extends AbstractDialogActivity implements SessionHandler.LogoutListener {
	private boolean				aRunning;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		setCancelable( false);
		setContentView( R.layout.popup_message);
		((TextView) findViewById( R.id.popupdialog_message)).setText( "Abmeldung läuft …");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// Only the first refresh starts the logout.
		if ( !aRunning)
		{
			aRunning = true;
			getSessionHandler().logout( this);
		}
	}

	@Override
	public void onLogoutSuccess( final String _message) {
		// The result has no intent, so the message is dropped.
		setResult( Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onLogoutFailure( final String _message) {
		setResult( Activity.RESULT_CANCELED);
		finish();
	}

	public static Intent createIntent( final Context _context) {
		final Intent aIntent = new Intent( _context, LogoutProgressActivity.class);
		aIntent.setPackage( _context.getPackageName());
		return aIntent;
	}
}
