/*
 * Dialog that logs in once with the name and password from its intent through SessionHandler. The
 * listener callbacks set the result and finish it. Its result is a copy of the start intent with
 * both credentials removed and the server message added when there is one.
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
 * Blocking progress dialog that runs one login and returns RESULT_OK or RESULT_CANCELED with an
 * optional message.
 */
public class LoginProgressActivity extends AbstractDialogActivity implements SessionHandler.LoginListener {
	private static final String	EXTRA_USERNAME			= "loginProgressUsername";
	private static final String	EXTRA_PASSWORD			= "loginProgressPassword";
	public static final String	EXTRA_LOGIN_MESSAGE		= "loginMessage";

	/**
	 * Guards the single login call against repeated onRefresh calls.
	 */
	private boolean				aRunning;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		setCancelable( false);
		setContentView( R.layout.popup_message);
		((TextView) findViewById( R.id.popupdialog_message)).setText( "Anmeldung läuft …");
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		// Only the first refresh starts the login, and this activity receives its answer.
		if ( !aRunning)
		{
			aRunning = true;
			final Intent intent = getIntent();
			getSessionHandler().login(
				intent.getStringExtra( EXTRA_USERNAME),
				intent.getStringExtra( EXTRA_PASSWORD),
				this);
		}
	}

	@Override
	public void onLoginSuccess( final String _message) {
		finishWith( Activity.RESULT_OK, _message);
	}

	@Override
	public void onLoginFailure( final String _message) {
		finishWith( Activity.RESULT_CANCELED, _message);
	}

	private void finishWith( final int _resultCode, final String _message) {
		// The credentials are removed from the result copy, so they do not go back to the caller.
		final Intent aIntent = new Intent( getIntent());
		aIntent.removeExtra( EXTRA_USERNAME);
		aIntent.removeExtra( EXTRA_PASSWORD);
		// With a null message the extra is absent, and readers get null.
		if ( _message != null)
			aIntent.putExtra( EXTRA_LOGIN_MESSAGE, _message);
		setResult( _resultCode, aIntent);
		finish();
	}

	public static Intent createIntent( final Context _context, final String _username, final String _password) {
		final Intent aIntent = new Intent( _context, LoginProgressActivity.class);
		// Limited to this app's package so the password extra stays inside the app.
		aIntent.setPackage( _context.getPackageName());
		aIntent.putExtra( EXTRA_USERNAME, _username);
		aIntent.putExtra( EXTRA_PASSWORD, _password);
		return aIntent;
	}
}
