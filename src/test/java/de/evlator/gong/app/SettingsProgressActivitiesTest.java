/*
 * Runs the settings dialog activities against TestServer with a fresh session each time.
 * SaveSettingsProgressActivity saves own channel groups, PreselectionProgressActivity copies the
 * main groups into the edit groups, and CouponProgressActivity checks a coupon code. The run
 * helper builds an activity, waits for it to finish and returns its shadow so the result code and
 * intent can be read. The login helper registers a new user, then logs in, waiting for each step
 * and failing on either error.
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;

import standin.TestServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsProgressActivitiesTest {

	private AbstractSession aSession;

	@Before
	public void setUp() throws Exception {
		aSession = TestServer.startWithSession();
	}

	/** Runs the dialog activity until it finished; its shadow holds the result. */
	private static ShadowActivity run(final Class<? extends Activity> pClass, final Intent pIntent) {
		final Activity activity = Robolectric.buildActivity(pClass, pIntent).setup().get();
		TestServer.await(activity::isFinishing);
		return Shadows.shadowOf(activity);
	}

	private void login() {
		// nanoTime gives each test a new user, so the registration cannot clash with an earlier
		// one.
		final String user = "user" + System.nanoTime();
		// Slot 0 marks the registration and slot 1 the login; the login starts only after the
		// registration is confirmed.
		final boolean[] done = new boolean[2];
		SessionHandler.getInstance().register(user, "geheim", user + "@example.org", new SessionHandler.RegisterListener() {
			public void onRegisterSuccess(String message) { done[0] = true; }
			public void onRegisterFailure(String message) { throw new AssertionError(message); }
		});
		TestServer.await(() -> done[0]);
		SessionHandler.getInstance().login(user, "geheim", new SessionHandler.LoginListener() {
			public void onLoginSuccess(String message) { done[1] = true; }
			public void onLoginFailure(String message) { throw new AssertionError(message); }
		});
		TestServer.await(() -> done[1]);
	}

	@Test
	public void savedOwnGroupIsWhatMyChannelsShowsAndTheServerKeeps() {
		login();
		final EditChannelGroup group = aSession.newEditUserChannelGroup();
		group.setName("Abends");
		// Channels are added as 2 then 1, and the saved group must keep that order instead of
		// sorting it.
		group.addChannel(2);
		group.addChannel(1);

		final ShadowActivity saved = run(SaveSettingsProgressActivity.class, SaveSettingsProgressActivity.createIntent(RuntimeEnvironment.getApplication(), true, false));
		assertEquals(Activity.RESULT_OK, saved.getResultCode());
		// what the settings screens do with RESULT_OK
		aSession.commitEditUserChannelGroups();
		// switchCurrentToUser makes the committed user groups the current ones, so the first
		// current group is the one just saved.
		aSession.switchCurrentToUser();
		final ChannelGroup[] current = aSession.getCurrentChannelGroups();
		assertEquals("Abends", current[0].getName());
		assertArrayEquals(new int[] { 2, 1 }, current[0].getChannels());

		// a new login gets the saved group back from the server
		final String user = aSession.getUsername();
		final boolean[] done = new boolean[1];
		SessionHandler.getInstance().login(user, "geheim", new SessionHandler.LoginListener() {
			public void onLoginSuccess(String message) { done[0] = true; }
			public void onLoginFailure(String message) { throw new AssertionError(message); }
		});
		TestServer.await(() -> done[0]);
		assertEquals("Abends", aSession.getUserChannelGroups()[0].getName());
	}

	@Test
	public void editsOnAGroupItselfMakeTheGroupsDirty() {
		// One new group holding channel 1, committed, gives a clean starting point where the
		// groups are not dirty.
		aSession.newEditUserChannelGroup().addChannel(1);
		aSession.commitEditUserChannelGroups();
		assertFalse(aSession.isEditUserChannelGroupsDirty());

		// Adding a channel to an existing edit group, without creating a new group, is enough to
		// mark the groups dirty.
		aSession.getEditUserChannelGroups()[0].addChannel(3);
		assertTrue(aSession.isEditUserChannelGroupsDirty());
		// Rollback returns to the committed state, and a rename alone then marks the groups dirty
		// again.
		aSession.rollbackEditUserChannelGroups();
		aSession.getEditUserChannelGroups()[0].setName("Neu");
		assertTrue(aSession.isEditUserChannelGroupsDirty());

		// clear is expected to return true while there are groups to remove and false once they
		// are already gone.
		assertTrue(aSession.clearEditUserChannelGroups());
		assertFalse(aSession.clearEditUserChannelGroups());
	}

	@Test
	public void withoutLoginTheServerRefusesTheSave() {
		aSession.newEditUserChannelGroup().addChannel(1);
		final ShadowActivity saved = run(SaveSettingsProgressActivity.class, SaveSettingsProgressActivity.createIntent(RuntimeEnvironment.getApplication(), true, false));
		// Without a login the save ends canceled and passes the server's refusal back in its
		// message extra.
		assertEquals(Activity.RESULT_CANCELED, saved.getResultCode());
		assertEquals("Nicht angemeldet.", saved.getResultIntent().getStringExtra(SaveSettingsProgressActivity.EXTRA_SAVE_MESSAGE));
		// nothing to save: no dialog
		assertNull(SaveSettingsProgressActivity.createIntent(RuntimeEnvironment.getApplication(), false, false));
		assertNull(SaveSettingsProgressActivity.createIntent(RuntimeEnvironment.getApplication(), false, true));
	}

	@Test
	public void preselectionCopiesTheMainGroups() {
		final ShadowActivity loaded = run(PreselectionProgressActivity.class, PreselectionProgressActivity.createIntent(RuntimeEnvironment.getApplication()));
		assertEquals(Activity.RESULT_OK, loaded.getResultCode());
		final ChannelGroup[] main = aSession.getMainChannelGroups();
		final EditChannelGroup[] edited = aSession.getEditUserChannelGroups();
		// Preselection must copy as many groups as the main list has, with equal names and
		// channels, and leave them uncommitted, hence dirty.
		assertEquals(main.length, edited.length);
		assertEquals(main[0].getName(), edited[0].getName());
		assertArrayEquals(main[0].getChannels(), edited[0].getChannels());
		assertTrue(aSession.isEditUserChannelGroupsDirty());
	}

	@Test
	public void couponWithAnEmptyFieldIsRefused() {
		// An empty code must end the activity canceled, with a message asking for a code.
		final ShadowActivity coupon = run(CouponProgressActivity.class, CouponProgressActivity.createIntent(RuntimeEnvironment.getApplication(), ""));
		assertEquals(Activity.RESULT_CANCELED, coupon.getResultCode());
		assertEquals("Bitte geben Sie einen Gutscheincode ein.", coupon.getResultIntent().getStringExtra(CouponProgressActivity.EXTRA_COUPON_MESSAGE));
	}
}
