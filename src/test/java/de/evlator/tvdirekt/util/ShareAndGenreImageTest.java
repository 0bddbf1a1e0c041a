/*
 * Tests ShareHelper's share text and GenreImageHelper's fallback image. The share test catches the
 * chooser intent the helper starts and reads the text in its wrapped intent. The image test uses a
 * genre for which no image is loaded.
 */
package de.evlator.tvdirekt.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evlator.gong.model.broadcast.BroadcastNG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareAndGenreImageTest {

	/**
	 * getNextStartedActivity takes the intent out of the queue, so a second call sees only its own
	 * share. The text sits in the intent wrapped inside the chooser.
	 */
	private static String share(final Activity pActivity, final String pTitle) throws Exception {
		ShareHelper.doShareBroadcast(pActivity, new BroadcastNG(new JSONObject().put("id", 42).put("time", 1700000000)
				.put("title", pTitle)));
		final Intent chooser = shadowOf(pActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharedTextEndsWithTheLinkAndALongTitleIsCutTo140() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The share link is the resource's URL followed by the broadcast id 42.
		final String link = activity.getString(dalvodex.tvdirekt.R.string.url_detail_share) + 42;

		final String shortText = share(activity, "Tatort");
		assertTrue(shortText, shortText.startsWith("Meine TV-Empfehlung aus der TVdirekt-App:\nTatort\n"));
		assertTrue(shortText.endsWith(link));

		final String longText = share(activity, "Ein sehr langer Titel einer Sendung, der immer weiter geht und nicht enden will, bis er die Grenze sprengt");
		// A long title cuts the whole text to exactly 140 characters. The lead becomes shorter,
		// the cut title ends with an ellipsis and a line break, and the link stays whole at the
		// end.
		assertEquals(140, longText.length());
		assertTrue(longText, longText.startsWith("TV-Empfehlung"));
		assertTrue(longText.contains("\u2026\n"));
		assertTrue(longText.endsWith(link));
	}

	@Test
	public void withoutALoadedGenreImageThePlaceholderServes() throws Exception {
		// genre 30: none of the feed's, so no image of it is loaded
		final BroadcastNG broadcast = new BroadcastNG(new JSONObject().put("id", 7).put("genres", 1 << 29));
		// The second argument picks the placeholder: false gives null when no image is loaded,
		// true gives a LayerDrawable.
		assertNull(GenreImageHelper.getGenericDrawableIfAvailable(broadcast, false, false));
		assertTrue(GenreImageHelper.getGenericDrawableIfAvailable(broadcast, true, false) instanceof LayerDrawable);
	}
}
