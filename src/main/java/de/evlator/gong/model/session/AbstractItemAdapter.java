/*
 * Backs an Android list with the array a subclass returns from getItems, read anew on every call,
 * so no items are cached here. A count of registered observers ties the adapter to the session:
 * the first registerDataSetObserver subscribes aSessionObserver to the session's observable, and
 * the last unregister removes it. Both session callbacks end in observedChanged, which by default
 * asks the list to redraw and which subclasses may override.
 */
package de.evlator.gong.model.session;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.BaseAdapter;

import de.evlator.gong.model.AbstractItem;

/**
 * An adapter over items of the session. It observes the session's observable only while someone
 * observes the adapter, and passes its changes on.
 */
public abstract class AbstractItemAdapter<T extends AbstractItem<?>> extends BaseAdapter {

	protected final AbstractSession aSession;

	private final DataSetObservable aObservable;

	private int aObserverCount;

	private final DataSetObserver aSessionObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			observedChanged();
		}

		@Override
		public void onInvalidated() {
			observedChanged();
		}
	};

	protected AbstractItemAdapter(final AbstractSession pSession, final DataSetObservable pObservable) {
		aSession = pSession;
		aObservable = pObservable;
	}

	protected abstract T[] getItems();

	public AbstractSession getSession() {
		return aSession;
	}

	@Override
	public int getCount() {
		final T[] items = getItems();
		return items == null ? 0 : items.length;
	}

	@Override
	public T getItem(final int pPosition) {
		final T[] items = getItems();
		// A null array or a position outside it, negative ones included, gives null, and getItemId
		// then gives -1.
		return items == null || pPosition < 0 || pPosition >= items.length ? null : items[pPosition];
	}

	@Override
	public long getItemId(final int pPosition) {
		final T item = getItem(pPosition);
		return item == null ? -1 : item.getId();
	}

	@Override
	public boolean hasStableIds() {
		// Lists may match rows across data changes by getItemId, so each item's getId has to stay
		// fixed and unique within the array.
		return true;
	}

	public int getItemPosition(final T pItem) {
		return AbstractItem.findItemPosition(pItem, getItems());
	}

	public int getItemPosition(final long pId) {
		return AbstractItem.findItemPosition((int) pId, getItems());
	}

	/** The item with that id, or null. */
	public T getItemById(final long pId) {
		return getItem(getItemPosition(pId));
	}

	protected DataSetObserver getSessionObserver() {
		return aSessionObserver;
	}

	public boolean isObserved() {
		return aObserverCount > 0;
	}

	/** The session's data changed. */
	protected void observedChanged() {
		notifyDataSetChanged();
	}

	protected void startObserving() {
		// A null observable, which the constructor accepts, leaves the adapter without session
		// updates.
		if (aObservable != null) aObservable.registerObserver(aSessionObserver);
	}

	protected void stopObserving() {
		if (aObservable != null) aObservable.unregisterObserver(aSessionObserver);
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver pObserver) {
		super.registerDataSetObserver(pObserver);
		if (aObserverCount++ == 0) startObserving();
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver pObserver) {
		super.unregisterDataSetObserver(pObserver);
		if (--aObserverCount == 0) stopObserving();
	}
}
