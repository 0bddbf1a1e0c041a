/*
 * Checks the dialog for remembering a broadcast. `choose` clicks a row, takes the progress
 * activity that the click started for a result, and runs it against `TestServer` until it
 * finishes. It then hands that activity's result back to the selection, which sets its own result
 * code from it. The planner and the server session are shared state, so two of the tests start
 * `TestServer` with a session first.
 */
package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.broadcast.BroadcastNG;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RememberSelectionActivityTest {

	/**
	 * The selection's list of choices, looked up by its resource id.
	 */
	private static ListView choices(final Activity pActivity) {
		return (ListView) pActivity.findViewById(dalvodex.tvdirekt.R.id.remember_selection_list);
	}

	/** Picks the choice at the position and runs the progress dialog it starts against the server. */
	private static ShadowActivity choose(final Activity pSelection, final int pPosition) {
		final ListView list = choices(pSelection);
		// No row view is passed, and the row's id is simply its position.
		list.performItemClick(null, pPosition, pPosition);
		final ShadowActivity shadow = shadowOf(pSelection);
		// Consuming the started intent here means a second `choose` on the same shadow sees the
		// next start, not this one.
		final Intent started = shadow.getNextStartedActivityForResult().intent;
		assertEquals(RememberProgressActivity.class.getName(), started.getComponent().getClassName());
		final Activity progress = Robolectric.buildActivity(RememberProgressActivity.class, started).setup().get();
		TestServer.await(progress::isFinishing);
		// The progress activity's code and intent go back into the selection's result handling,
		// which sets its result and finishes.
		shadow.receiveResult(started, shadowOf(progress).getResultCode(), shadowOf(progress).getResultIntent());
		return shadow;
	}

	@Test
	public void rememberingABroadcastAddsItToThePlanner() throws Exception {
		TestServer.startWithSession();
		final BroadcastNG broadcast = TestServer.tomorrowsBroadcast(2);
		final Activity selection = Robolectric.buildActivity(RememberSelectionActivity.class,
				RememberSelectionActivity.createIntent(RuntimeEnvironment.getApplication(), broadcast)).setup().get();

		// not yet remembered and still to come: remember, then the four reminders
		assertEquals(5, choices(selection).getCount());
		final ShadowActivity shadow = choose(selection, 0);

		// Result codes are the `ModificationResult` ordinal plus one, so they start at 1 and none
		// equals `Activity.RESULT_CANCELED` (0).
		assertEquals(ModificationResult.Added.ordinal() + 1, shadow.getResultCode());
		assertTrue(selection.isFinishing());
		assertTrue(WatchItemManager.hasItem(broadcast.id));
	}

	@Test
	public void aStartedBroadcastGetsNoReminderChoices() {
		// The intent is built from a raw id and a second value instead of a `BroadcastNG`, and no
		// server is started. The list must therefore be filled without asking the server.
		final Activity selection = Robolectric.buildActivity(RememberSelectionActivity.class,
				RememberSelectionActivity.createIntent(RuntimeEnvironment.getApplication(), -7L, 1000)).setup().get();

		assertEquals(1, choices(selection).getCount());
		assertEquals("Merken", choices(selection).getItemAtPosition(0));
	}

	@Test
	public void aFailureHandsOnTheServersMessage() throws Exception {
		TestServer.startWithSession();
		// The server knows no broadcast with this id, so the remember request fails.
		final Activity selection = Robolectric.buildActivity(RememberSelectionActivity.class,
				RememberSelectionActivity.createIntent(RuntimeEnvironment.getApplication(), 999999999L, 1000)).setup().get();

		final ShadowActivity shadow = choose(selection, 0);

		assertEquals(ModificationResult.Failure.ordinal() + 1, shadow.getResultCode());
		// The server's message comes back in the selection's result intent under the extra
		// `rememberSelectionMessage`.
		assertEquals("Die Sendung ist unbekannt.", shadow.getResultIntent().getStringExtra("rememberSelectionMessage"));
	}
}
