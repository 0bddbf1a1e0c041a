/*
 * Checks ViewUtil.parseAttributes with attribute sets built by Robolectric. A klackView value
 * naming a KlackViewEnum constant must tag the view with that constant under R.id.klackViewTag and
 * set its text to the constant's toString. An adapter value of Session:getGenreAdapter must give
 * the list the adapter that GenreSession's method of that name returns.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.gong.base.R;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilAttributesTest {

	/** a session with one adapter getter, as the layouts name them */
	public static class GenreSession extends AbstractSession {
		/**
		 * Public and final, so the test can check by identity that the list got this very adapter.
		 */
		public final ArrayAdapter<String> genres;

		public GenreSession(final Context pContext) {
			super(pContext);
			genres = new ArrayAdapter<>(pContext, android.R.layout.simple_list_item_1, new String[] { "Krimi", "Sport" });
		}

		public ArrayAdapter<String> getGenreAdapter(final Context pContext) {
			return genres;
		}
	}

	@Test
	public void klackViewEnumValueTagsAndLabelsTheView() {
		final Context context = RuntimeEnvironment.getApplication();
		// Each constant gets a fresh TextView, so a tag or text left by one round cannot make the
		// next round pass.
		for (final KlackViewEnum klackView : new KlackViewEnum[] { KlackViewEnum.program, KlackViewEnum.tvplaner, KlackViewEnum.contact }) {
			final AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.klackView, klackView.name()).build();
			final TextView view = new TextView(context);
			ViewUtil.parseAttributes(view, attrs, 0);
			assertSame(klackView, view.getTag(R.id.klackViewTag));
			assertEquals(klackView.toString(), view.getText().toString());
		}
	}

	@Test
	public void adapterComesFromTheSessionMethod() {
		final Context context = RuntimeEnvironment.getApplication();
		final GenreSession session = new GenreSession(context);
		final ListView list = new ListView(context);
		ViewUtil.parseAttributes(list, Robolectric.buildAttributeSet().addAttribute(R.attr.adapter, "Session:getGenreAdapter").build(), 0);
		assertSame(session.genres, list.getAdapter());
	}
}
