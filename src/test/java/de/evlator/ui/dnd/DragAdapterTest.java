package de.evlator.ui.dnd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import standin.TestServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragAdapterTest {

	private static final class Data implements DragData {
		@Override public boolean hasType(final int type) { return type == 1; }
		@Override public Object getData(final int type) { return type == 1 ? 7 : null; }
	}

	private static final class Recorder extends DragAdapter {
		final List<String> events = new ArrayList<String>();
		final int type;

		Recorder(final View view, final FrameLayout layer, final int type) {
			super(view, layer);
			this.type = type;
		}

		@Override
		public boolean accepts(final DragData data) {
			return data.hasType(type);
		}

		@Override
		public boolean onDragEvent(final DragEvent event) {
			events.add(event.action + (event.action == DragEvent.ACTION_DROP ? "@" + event.x + "," + event.y : ""));
			if (event.action == DragEvent.ACTION_DRAG_LOCATION) {
				event.newState = DISABLED_STATE_SET;
			}
			return true;
		}
	}

	@Before
	public void createProviders() {
		// the platform creates the manifest's providers when the process starts
		TestServer.createProviders();
	}

	@Test
	public void aDragIsFollowedOverTheTargetsAndDroppedOnTheOneUnderThePointer() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final FrameLayout layer = new FrameLayout(activity);
		final View left = new View(activity);
		final View right = new View(activity);
		final View other = new View(activity);
		final FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(100, 100);
		rightParams.leftMargin = 200;
		layer.addView(left, new FrameLayout.LayoutParams(100, 100));
		layer.addView(right, rightParams);
		layer.addView(other, new FrameLayout.LayoutParams(10, 10));
		activity.setContentView(layer);
		shadowOf(Looper.getMainLooper()).idle();

		final Recorder source = new Recorder(left, layer, 1);
		final Recorder target = new Recorder(right, layer, 1);
		final Recorder refusing = new Recorder(other, layer, 2);
		left.setTag(source);
		right.setTag(target);
		other.setTag(refusing);

		final Window window = activity.getWindow();
		final Window.Callback callback = window.getCallback();
		final android.graphics.drawable.Drawable image = DragDrawableBuilder.build(left);
		source.startDrag(new Data(), left, 10, 10, image, -10, -10);
		assertNotSame(callback, window.getCallback());

		final int[] at = new int[2];
		right.getLocationInWindow(at);
		touch(window, MotionEvent.ACTION_MOVE, at[0] + 5, at[1] + 6);
		assertArrayEquals(new int[] { -android.R.attr.state_enabled }, image.getState());
		touch(window, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 6);

		assertSame(callback, window.getCallback());
		assertEquals("[1, 2, 3, 5, 4]", source.events.toString());
		assertEquals("[2, 3, 6@5,6]", target.events.toString());
		assertEquals("[]", refusing.events.toString());
	}

	private static void touch(final Window window, final int action, final int x, final int y) {
		final long now = SystemClock.uptimeMillis();
		final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		window.getCallback().dispatchTouchEvent(event);
		event.recycle();
	}

}
