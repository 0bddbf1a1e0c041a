/*
 * Runs LoginProgressActivity against TestServer with a fresh session for each test, then reads the
 * result the activity finished with. The login helper builds the activity from createIntent and
 * waits until it finishes. One test registers a user and logs in successfully. The other uses a
 * wrong password, which must end canceled with the server's message and no password in the result.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginProgressActivityTest {

	private AbstractSession aSession;

	@Before
	public void setUp() throws Exception {
		aSession = TestServer.startWithSession();
	}

	private Activity login(final String pUser, final String pPassword) {
		final Intent intent = LoginProgressActivity.createIntent(RuntimeEnvironment.getApplication(), pUser, pPassword);
		final Activity activity = Robolectric.buildActivity(LoginProgressActivity.class, intent).setup().get();
		// The login completes later, so the helper waits for the activity to finish itself before
		// its result is read.
		TestServer.await(activity::isFinishing);
		return activity;
	}

	@Test
	public void loginSignsInAndEndsOk() {
		// nanoTime makes the user name new on each run, so the registration never clashes with an
		// earlier user on the same server.
		final String user = "login" + System.nanoTime();
		final boolean[] registered = new boolean[1];
		SessionHandler.getInstance().register(user, "geheim", user + "@example.org", new SessionHandler.RegisterListener() {
			public void onRegisterSuccess(String message) { registered[0] = true; }
			public void onRegisterFailure(String message) { }
		});
		// The login is attempted only after the registration has been confirmed.
		TestServer.await(() -> registered[0]);

		final Activity activity = login(user, "geheim");

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(aSession.hasSession());
		assertEquals(user, aSession.getUsername());
	}

	@Test
	public void wrongPasswordEndsCanceledWithTheServersMessageAndNoCredentials() {
		// The user was never registered, so the server is expected to refuse the login.
		final Activity activity = login("niemand" + System.nanoTime(), "falsch");

		final Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("Benutzername oder Passwort falsch.", result.getStringExtra("loginMessage"));
		// The result intent must not carry the password back to the caller.
		assertFalse(result.hasExtra("loginProgressPassword"));
		assertFalse(aSession.hasSession());
	}
}
