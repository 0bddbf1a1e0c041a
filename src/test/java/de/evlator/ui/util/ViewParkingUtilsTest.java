/*
 * Checks that parkView detaches a view and that restore puts it back at its old child index, ahead
 * of its old next sibling, with its own layout params. A view with no parent gives null.
 */
package de.evlator.ui.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewParkingUtilsTest {

	@Test
	public void aParkedViewComesBackAtItsPlace() {
		final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		final View first = new View(parent.getContext());
		final View main = new View(parent.getContext());
		final View last = new View(parent.getContext());
		parent.addView(first);
		parent.addView(main, new FrameLayout.LayoutParams(10, 20));
		parent.addView(last);

		final ViewParkingUtils.ViewParkData data = ViewParkingUtils.parkView(main);
		assertNull(main.getParent());
		data.restore();
		assertSame(main, parent.getChildAt(1));
		assertSame(last, parent.getChildAt(2));
		// assertSame on ints compares boxed Integers, which holds here because 20 lies in the
		// cached range -128 to 127.
		assertSame(20, main.getLayoutParams().height);

		assertNull(ViewParkingUtils.parkView(new View(parent.getContext())));
	}

}
