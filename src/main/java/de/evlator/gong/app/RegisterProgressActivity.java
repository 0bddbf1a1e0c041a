/*
 * Runs a registration request behind a non-cancelable progress dialog and hands the outcome back
 * as an activity result. Callers build the launch intent with createIntent. The first onRefresh
 * reads the credentials from that intent and starts the request. The success or failure callback
 * then returns a copy of the intent without the credentials, with RESULT_OK or RESULT_CANCELED and
 * the server message.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

public class RegisterProgressActivity extends AbstractDialogActivity implements SessionHandler.RegisterListener {
	private static final String	EXTRA_USERNAME			= "registerProgressUsername";
	private static final String	EXTRA_PASSWORD			= "registerProgressPassword";
	private static final String	EXTRA_EMAIL				= "registerProgressEmail";
	public static final String	EXTRA_REGISTER_MESSAGE	= "registerProgressMessage";

	/**
	 * Set before the request starts so that later onRefresh calls do not register a second time,
	 * and it is never reset here.
	 */
	private boolean				aRunning;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		setCancelable( false);
		setContentView( R.layout.popup_register_progress);
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		if ( !aRunning)
		{
			aRunning = true;
			final Intent intent = getIntent();
			getSessionHandler().register(
				intent.getStringExtra( EXTRA_USERNAME),
				intent.getStringExtra( EXTRA_PASSWORD),
				intent.getStringExtra( EXTRA_EMAIL),
				this);
		}
	}

	@Override
	public void onRegisterSuccess( final String _message) {
		// A copy of the launch intent with username, password and email removed, so the result
		// carries back only the other extras plus the message.
		final Intent aIntent = new Intent( getIntent());
		aIntent.removeExtra( EXTRA_USERNAME);
		aIntent.removeExtra( EXTRA_PASSWORD);
		aIntent.removeExtra( EXTRA_EMAIL);
		if ( _message != null)
			aIntent.putExtra( EXTRA_REGISTER_MESSAGE, _message);
		setResult(Activity.RESULT_OK, aIntent);
		finish();
	}

	@Override
	public void onRegisterFailure( final String _message) {
		final Intent aIntent = new Intent( getIntent());
		aIntent.removeExtra( EXTRA_USERNAME);
		aIntent.removeExtra( EXTRA_PASSWORD);
		aIntent.removeExtra( EXTRA_EMAIL);
		if ( _message != null)
			aIntent.putExtra( EXTRA_REGISTER_MESSAGE, _message);
		setResult(Activity.RESULT_CANCELED, aIntent);
		finish();
	}

	public static Intent createIntent( final Context _context, final String _username, final String _password, final String _email) {
		final Intent aIntent = new Intent( _context, RegisterProgressActivity.class);
		aIntent.setPackage( _context.getPackageName());
		aIntent.putExtra( EXTRA_USERNAME, _username);
		aIntent.putExtra( EXTRA_PASSWORD, _password);
		aIntent.putExtra( EXTRA_EMAIL, _email);
		return aIntent;
	}
}
