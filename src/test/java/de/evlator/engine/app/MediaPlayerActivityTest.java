/*
 * Starts MediaPlayerActivity through its own createIntent with a local video URI and a title, then
 * checks the fullscreen controller. The title view must show the given text, the
 * MediaControllerView around it must be showing, and clicking the close view must finish the
 * activity. Views are found by resource name at run time, through getIdentifier.
 */
package de.evlator.engine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import de.evlator.engine.widget.MediaControllerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

	@Test
	public void fullscreenPlayerShowsTitleInControllerAndClosesOnClose() {
		final ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class,
				MediaPlayerActivity.createIntent(RuntimeEnvironment.getApplication(), "file:///sdcard/film.mp4", "Trailer")).setup();
		final MediaPlayerActivity activity = controller.get();
		// Runs pending main-looper tasks so that anything the setup posted has happened before the
		// views are checked.
		ShadowLooper.idleMainLooper();

		final View title = activity.findViewById(activity.getResources().getIdentifier("title", "id", activity.getPackageName()));
		assertEquals("Trailer", ((TextView) title).getText().toString());
		MediaControllerView mediaController = null;
		// Walks up from the title through its parents and keeps the last MediaControllerView it
		// meets, so the outermost one wins. If none encloses the title, mediaController stays null
		// and the isShowing check throws.
		for (View v = title; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v instanceof MediaControllerView) {
				mediaController = (MediaControllerView) v;
			}
		}
		assertTrue(mediaController.isShowing());

		activity.findViewById(activity.getResources().getIdentifier("close", "id", activity.getPackageName())).performClick();
		assertTrue(activity.isFinishing());
	}
}
