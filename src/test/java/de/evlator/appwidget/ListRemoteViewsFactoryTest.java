/*
 * Checks that ListRemoteViewsFactory, built with an empty Intent, offers one row per entry of
 * array_btn_text. The first row uses the selected layout and the next one the plain layout.
 */
package de.evlator.appwidget;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.gong.base.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
// the items are texts drawn into bitmaps
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListRemoteViewsFactoryTest {

	@Test
	public void listsTheButtonsWithNowMarked() {
		final ListRemoteViewsFactory factory = new ListRemoteViewsFactory(RuntimeEnvironment.getApplication(), new Intent());
		// The row count follows the string array itself, so adding an entry to the array adds a
		// row.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.array_btn_text).length, factory.getCount());
		assertEquals(R.layout.widget_list_item_selected, factory.getViewAt(0).getLayoutId());
		assertEquals(R.layout.widget_list_item, factory.getViewAt(1).getLayoutId());
	}
}
