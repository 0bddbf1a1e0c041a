/*
 * startDrag finds the hosting activity, turns the touch into window coordinates and starts a Drag,
 * which puts itself in place of the window's callback. Drag gathers every accepting adapter from
 * the tags under the drag layer, draws the image in the layer's overlay, and on each move sends
 * location or exit events to the adapters under the pointer. On up or cancel it restores the
 * original callback, removes the image, sends the drop to the first adapter under the pointer and
 * sends ended to all the others. An adapter can change the image's state by setting newState on an
 * event.
 */
package de.evlator.ui.dnd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag and drop between views of one screen. A view takes part by carrying its DragAdapter as its
 * tag; the adapters are found in the drag layer, over which the drag image follows the pointer.
 * While a drag runs, the window's touch events go to the drag alone; each adapter that accepts the
 * data hears of it through {@link #onDragEvent(DragEvent)} (see {@link DragEvent} for the actions).
 */
public abstract class DragAdapter {

	/** Drawable state for the drag image where a drop is possible. */
	protected static final int[] ENABLED_STATE_SET = { android.R.attr.state_enabled };
	/** Drawable state for the drag image where a drop is refused. */
	protected static final int[] DISABLED_STATE_SET = { -android.R.attr.state_enabled };

	private final View view;
	private final ViewGroup dragLayer;

	public DragAdapter(final View view, final ViewGroup dragLayer) {
		this.view = view;
		this.dragLayer = dragLayer;
	}

	/** Whether this adapter takes part in a drag of that data. */
	public abstract boolean accepts(DragData data);

	public abstract boolean onDragEvent(DragEvent event);

	/**
	 * Starts a drag at the point of the event (in the source view's coordinates).
	 */
	public boolean startDrag(final DragData data, final View source, final MotionEvent event, final Drawable drawable,
	        final int offsetX, final int offsetY) {
		return startDrag(data, source, (int) event.getX(), (int) event.getY(), drawable, offsetX, offsetY);
	}

	/**
	 * Starts a drag of the data with the pointer at (touchX, touchY) in the source view; the drag
	 * image is drawn with its top left corner at the pointer plus (offsetX, offsetY). Returns false
	 * when the drag layer is not shown in an activity's window, where no drag can be followed.
	 */
	public boolean startDrag(final DragData data, final View source, final int touchX, final int touchY, final Drawable drawable,
	        final int offsetX, final int offsetY) {
		// The activity is found by unwrapping the drag layer's context; a layer whose context
		// leads to no activity makes the start fail with false.
		final Activity activity = findActivity(dragLayer.getContext());
		if (activity == null || activity.getWindow() == null) {
			return false;
		}

		final int[] location = new int[2];
		source.getLocationInWindow(location);
		// The touch is made window-relative by adding the source's window position. A touch at
		// (10,20) in a view at (100,300) starts the drag at (110,320).
		new Drag(this, data, activity.getWindow(), drawable, offsetX, offsetY).start(location[0] + touchX, location[1] + touchY);
		return true;
	}

	private static Activity findActivity(Context context) {
		// Stops at the first Activity while unwrapping; a context that is not a wrapper ends the
		// search with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** The adapters in the drag layer that accept the data, the owner first. */
	private List<DragAdapter> findAdapters(final DragData data) {
		final List<DragAdapter> adapters = new ArrayList<DragAdapter>();
		// The owner is added first, so it comes first even when its view carries no tag. collect
		// skips it when it finds it again through a tag.
		adapters.add(this);
		collect(dragLayer, adapters);
		// Filtering runs backwards, so a removal does not shift the entries still to be checked.
		for (int i = adapters.size() - 1; i >= 0; i--) {
			if (!adapters.get(i).accepts(data)) {
				adapters.remove(i);
			}
		}
		return adapters;
	}

	private static void collect(final View current, final List<DragAdapter> adapters) {
		final Object tag = current.getTag();
		// contains compares with equals, so an adapter tagged on several views is listed once.
		if (tag instanceof DragAdapter && !adapters.contains(tag)) {
			adapters.add((DragAdapter) tag);
		}
		if (current instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) current;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), adapters);
			}
		}
	}

	/** Whether the window point lies on this adapter's shown view; fills the view's window rect. */
	private boolean contains(final int x, final int y, final Rect rect) {
		// A hidden view, or one with a hidden ancestor, never counts as hit, so it gets neither
		// location events nor a drop.
		if (!view.isShown()) {
			return false;
		}
		final int[] location = new int[2];
		view.getLocationInWindow(location);
		// The rect stays in window coordinates for the caller, which subtracts its left and top to
		// make the event's point local to the view.
		rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
		return rect.contains(x, y);
	}

	private static final class Drag extends WindowCallbackWrapper {

		private final DragAdapter owner;
		private final DragData data;
		private final Window window;
		private final Window.Callback original;
		private final Drawable drawable;
		private final int offsetX;
		private final int offsetY;
		private final List<DragAdapter> adapters;
		/**
		 * inside[i] records whether adapters.get(i) was under the pointer at the last track, so an
		 * exit is sent once when the pointer leaves.
		 */
		private final boolean[] inside;
		private final Rect rect = new Rect();
		private boolean cancelSent;

		Drag(final DragAdapter owner, final DragData data, final Window window, final Drawable drawable, final int offsetX,
		        final int offsetY) {
			// The wrapper passes every other callback on to the window's current callback.
			// original keeps that same callback, to receive the cancel and to be restored at
			// finish.
			super(window.getCallback());
			this.owner = owner;
			this.data = data;
			this.window = window;
			this.original = window.getCallback();
			this.drawable = drawable;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.adapters = owner.findAdapters(data);
			this.inside = new boolean[adapters.size()];
		}

		void start(final int x, final int y) {
			// From here on the window sends every touch to dispatchTouchEvent below instead of the
			// view tree.
			window.setCallback(this);
			if (drawable != null) {
				owner.dragLayer.getOverlay().add(drawable);
			}
			move(x, y);
			// ACTION_DRAG_OWNER goes only to the owner, and only if it accepts the data, before
			// any adapter hears ACTION_DRAG_STARTED. The first track then sends location events
			// for the starting point.
			if (adapters.contains(owner)) {
				send(owner, DragEvent.ACTION_DRAG_OWNER, 0, 0);
			}
			for (final DragAdapter adapter : adapters) {
				send(adapter, DragEvent.ACTION_DRAG_STARTED, 0, 0);
			}
			track(x, y);
		}

		@Override
		public boolean dispatchTouchEvent(final MotionEvent event) {
			if (!cancelSent) {
				// the views that followed the gesture so far let go of it
				cancelSent = true;
				// The cancel copies the current event with its coordinates, goes to the original
				// callback once per drag, and is recycled after use because obtain hands out a
				// pooled event.
				final MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				original.dispatchTouchEvent(cancel);
				cancel.recycle();
			}

			final int x = (int) event.getX();
			final int y = (int) event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				move(x, y);
				track(x, y);
				break;
			case MotionEvent.ACTION_UP:
				finish(x, y, true);
				break;
			case MotionEvent.ACTION_CANCEL:
				finish(x, y, false);
				break;
			default:
				break;
			}
			// Every event is consumed, so none reaches the views while the drag runs; actions
			// other than move, up and cancel are ignored.
			return true;
		}

		private void move(final int x, final int y) {
			if (drawable != null) {
				final int[] layer = new int[2];
				owner.dragLayer.getLocationInWindow(layer);
				// The window point is made relative to the drag layer and shifted by the offset.
				// Pointer at (300,400), layer at (0,100) and offset (-20,-20) put the image's top
				// left corner at (280,280).
				final int left = x - layer[0] + offsetX;
				final int top = y - layer[1] + offsetY;
				drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
				owner.dragLayer.invalidate();
			}
		}

		private void track(final int x, final int y) {
			for (int i = 0; i < adapters.size(); i++) {
				final DragAdapter adapter = adapters.get(i);
				// contains fills rect with the adapter's window rect, so the sent point is local
				// to the view; an exit carries the point relative to the view just left.
				if (adapter.contains(x, y, rect)) {
					inside[i] = true;
					send(adapter, DragEvent.ACTION_DRAG_LOCATION, x - rect.left, y - rect.top);
				} else if (inside[i]) {
					inside[i] = false;
					send(adapter, DragEvent.ACTION_DRAG_EXITED, x - rect.left, y - rect.top);
				}
			}
		}

		private void finish(final int x, final int y, final boolean drop) {
			// The original callback is restored before any event is sent, so the next touches
			// reach the views again.
			window.setCallback(original);
			if (drawable != null) {
				owner.dragLayer.getOverlay().remove(drawable);
			}

			DragAdapter target = null;
			if (drop) {
				// Only a real up can drop. Among overlapping adapters the first in list order
				// wins, and the owner comes first.
				for (final DragAdapter adapter : adapters) {
					if (adapter.contains(x, y, rect)) {
						target = adapter;
						break;
					}
				}
			}
			for (final DragAdapter adapter : adapters) {
				if (adapter == target) {
					// Refills rect from the target's view, so the drop point passed below is local
					// to it.
					adapter.contains(x, y, rect);
					send(adapter, DragEvent.ACTION_DROP, x - rect.left, y - rect.top);
				} else {
					// Every other accepting adapter, the owner too when it is not the target, gets
					// ended with a zero point; after a cancel all of them get ended.
					send(adapter, DragEvent.ACTION_DRAG_ENDED, 0, 0);
				}
			}
		}

		private void send(final DragAdapter adapter, final int action, final int x, final int y) {
			// Each adapter gets a new event, so one adapter's newState does not carry over to the
			// next. A state that is set is applied to the drag image at once.
			final DragEvent event = new DragEvent(action, data, x, y);
			adapter.onDragEvent(event);
			if (event.newState != null && drawable != null) {
				drawable.setState(event.newState);
				owner.dragLayer.invalidate();
			}
		}

	}

}
