/*
 * Tests two detail views fed with BroadcastNG objects parsed from small JSON strings. The person
 * view tells the director apart from the other people and hides itself for no broadcast. The
 * time-progress view stays hidden until the broadcast's start, which it notices as simulated
 * main-looper time passes.
 */
package de.evlator.tvdirekt.ui;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.evlator.gong.model.broadcast.BroadcastNG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailViewsTest {

	/**
	 * Builds a broadcast from JSON text alone, so each case states only the fields it needs.
	 */
	private static BroadcastNG broadcast(final String pJson) throws Exception {
		return new BroadcastNG(new JSONObject(pJson));
	}

	@Test
	public void personRowsTellTheDirectorFromTheCast() throws Exception {
		final DetailPersonView view = new DetailPersonView(RuntimeEnvironment.getApplication());
		// Persons come as name and role pairs. The pair with "Regie" counts as director and the
		// other pair as cast.
		view.setBroadcast(broadcast("{\"id\":1,\"persons\":[\"Anna Berg\",\"Regie\",\"Ben Kurz\",\"Kommissar\"]}"));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.hasDirector());
		assertTrue(view.hasOthers());

		view.setBroadcast(broadcast("{\"id\":2,\"persons\":[\"Anna Berg\",\"Regie\"]}"));
		assertTrue(view.hasDirector());
		assertFalse(view.hasOthers());

		// A null broadcast is allowed and hides the view.
		view.setBroadcast(null);
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void timeProgressShowsOnlyFromTheStart() throws Exception {
		// The view is put into a real activity so its delayed updates run on the main looper that
		// the test idles.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final DetailTimeProgressView view = new DetailTimeProgressView(activity);
		activity.setContentView(view);
		// JSON times are epoch seconds. The first broadcast starts 60 s from now, and idling 61 s
		// moves past its start, so the view turns visible.
		final int now = (int) (System.currentTimeMillis() / 1000L);
		view.setBroadcast(broadcast("{\"id\":3,\"time\":" + (now + 60) + ",\"timeEnd\":" + (now + 3600) + "}"));
		assertEquals(View.GONE, view.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(View.VISIBLE, view.getVisibility());

		// A broadcast already 600 s under way shows at once, with no idling.
		view.setBroadcast(broadcast("{\"id\":4,\"time\":" + (now - 600) + ",\"timeEnd\":" + (now + 600) + "}"));
		assertEquals(View.VISIBLE, view.getVisibility());
	}
}
