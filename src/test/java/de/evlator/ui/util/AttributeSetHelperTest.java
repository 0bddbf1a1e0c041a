/*
 * Tests that AttributeSetHelper gathers attribute ids, obtains them as a TypedArray, and gives
 * each id's index with indexOf, or -1 for an id it was not given.
 */
package de.evlator.ui.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributeSetHelperTest {

	@Test
	public void valuesAreFoundByIndexOfWhateverTheOrderTheyWereAddedIn() {
		final Application context = RuntimeEnvironment.getApplication();
		final AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.textSize, "12px")
				.addAttribute(android.R.attr.rowHeight, "40px")
				.addAttribute(android.R.attr.columnWidth, "30px")
				.build();

		// obtainStyledAttributes expects the ids in ascending order, so indexes need not follow
		// the order of adding; the test looks up each value by indexOf.
		final AttributeSetHelper helper = new AttributeSetHelper(android.R.attr.textSize);
		helper.add(android.R.attr.rowHeight);
		helper.add(android.R.attr.columnWidth);
		final TypedArray array = helper.obtainStyledAttributes(context, attrs);
		assertEquals(12, array.getDimensionPixelSize(helper.indexOf(android.R.attr.textSize), -1));
		assertEquals(40, array.getDimensionPixelSize(helper.indexOf(android.R.attr.rowHeight), -1));
		assertEquals(30, array.getDimensionPixelSize(helper.indexOf(android.R.attr.columnWidth), -1));
		array.recycle();

		// textColor was never added, so no index exists for it.
		assertEquals(-1, helper.indexOf(android.R.attr.textColor));
	}

}
