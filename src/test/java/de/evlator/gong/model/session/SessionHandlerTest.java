/*
 * Drives SessionHandler against the local test server: register, a duplicate register, a wrong and
 * a right login, logout and the subscriber check. Each call answers through one of the listener
 * methods this class implements, which append a word to aAnswers; next blocks until an answer
 * beyond those already read arrives and returns it, so answers are taken strictly in call order.
 * setUp starts the server and keeps the session it returns to check the login state.
 */
package de.evlator.gong.model.session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionHandlerTest implements SessionHandler.RegisterListener, SessionHandler.LoginListener, SessionHandler.LogoutListener,
		SessionHandler.SubscriberCheckListener {

	private final List<String> aAnswers = new ArrayList<>();

	private AbstractSession aSession;

	@Before
	public void setUp() throws Exception {
		aSession = TestServer.startWithSession();
	}

	private String next() {
		// The size before waiting is the index of the answer to return, which assumes one answer
		// per handler call.
		final int count = aAnswers.size();
		TestServer.await(() -> aAnswers.size() > count);
		return aAnswers.get(count);
	}

	public void onRegisterSuccess(String message) { aAnswers.add("registered"); }
	public void onRegisterFailure(String message) { aAnswers.add("register failed"); }
	public void onLoginSuccess(String message) { aAnswers.add("logged in"); }
	public void onLoginFailure(String message) { aAnswers.add("login failed"); }
	public void onLogoutSuccess(String message) { aAnswers.add("logged out"); }
	public void onLogoutFailure(String message) { aAnswers.add("logout failed"); }
	public void onSubscriberCheckSuccess(String message) { aAnswers.add("subscriber"); }
	public void onSubscriberCheckFailure(String message) { aAnswers.add("no subscriber"); }

	@Test
	public void registerThenLoginWithThatPairThenLogout() {
		final SessionHandler handler = SessionHandler.getInstance();
		// nanoTime makes the name differ on every run, so the first register meets no account of
		// that name.
		final String user = "user" + System.nanoTime();

		handler.register(user, "geheim", user + "@example.org", this);
		assertEquals("registered", next());
		// The same name again fails, even with another password.
		handler.register(user, "anders", user + "@example.org", this);
		assertEquals("register failed", next());

		handler.login(user, "falsch", this);
		assertEquals("login failed", next());
		// A wrong password leaves no session.
		assertFalse(aSession.hasSession());

		handler.login(user, "geheim", this);
		assertEquals("logged in", next());
		assertTrue(aSession.hasSession());
		assertEquals(user, aSession.getUsername());
		assertEquals(user + "@example.org", aSession.getEditUserProfile().getEmail());

		handler.logout(this);
		assertEquals("logged out", next());
		assertFalse(aSession.hasSession());
		// Logout also leaves the main channel groups as the current ones.
		assertTrue(aSession.isCurrentMainChannelGroups());
	}

	@Test
	public void subscriberCheckOfTheStandInAlwaysRefuses() {
		// The number is refused by the test server, so the check answers with failure.
		SessionHandler.getInstance().subscriberCheck("12345", this);
		assertEquals("no subscriber", next());
	}
}
