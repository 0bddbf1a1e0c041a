/*
 * Carries one drag step to an adapter: the action constant, the dragged data and the pointer
 * position, all fixed when the event is built. The only mutable field, newState, is how the
 * handler answers. The constructor is package-private, so only code in this package creates
 * events.
 */
package de.evlator.ui.dnd;

/**
 * One step of a drag as a {@link DragAdapter} sees it. A handler may set {@link #newState} to the
 * drawable state the drag image is to show from now on, such as the adapter's ENABLED_STATE_SET
 * when a drop here is possible and DISABLED_STATE_SET when it is not.
 */
public class DragEvent {

	/** Sent first, only to the adapter that started the drag. */
	public static final int ACTION_DRAG_OWNER = 1;
	/** Sent to every adapter that accepts the data when the drag starts. */
	public static final int ACTION_DRAG_STARTED = 2;
	/** The pointer moved over the adapter's view; x and y are in that view's coordinates. */
	public static final int ACTION_DRAG_LOCATION = 3;
	/** The drag ended without a drop on the adapter's view. */
	public static final int ACTION_DRAG_ENDED = 4;
	/** The pointer left the adapter's view. */
	public static final int ACTION_DRAG_EXITED = 5;
	/** The drag ended with a drop on the adapter's view, at x and y. */
	public static final int ACTION_DROP = 6;

	public final int action;
	public final DragData data;
	public final int x;
	public final int y;
	/**
	 * The constructor leaves this null; it stays null unless the handler sets it.
	 */
	public int[] newState;

	DragEvent(final int action, final DragData data, final int x, final int y) {
		this.action = action;
		this.data = data;
		this.x = x;
		this.y = y;
	}

}
