/*
 * Counts the adapter's own data-set observers. The first registration subscribes sessionObserver
 * to the given observable and the last unregistration removes it, so the adapter is attached to
 * its source only while something observes it. sessionObserver forwards changes and invalidations
 * as the adapter's own notifications.
 */
package de.evlator.ui;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * An expandable list adapter that follows an observable of the data it shows while anything
 * observes the adapter itself: a change there notifies the adapter's observers.
 */
public abstract class BaseExpandableListAdapter extends android.widget.BaseExpandableListAdapter {

	private final DataSetObservable observable;
	private int observerCount;

	private final DataSetObserver sessionObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}

	};

	public BaseExpandableListAdapter(final DataSetObservable observable) {
		super();
		this.observable = observable;
	}

	/**
	 * The observer that subclasses register on further observables in {@link #startObserving()}.
	 */
	protected DataSetObserver getSessionObserver() {
		return sessionObserver;
	}

	/** Called when the first observer registers with this adapter. */
	protected void startObserving() {
		observable.registerObserver(sessionObserver);
	}

	/** Called when the last observer unregisters from this adapter. */
	protected void stopObserving() {
		observable.unregisterObserver(sessionObserver);
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// Post-increment: the count goes from 0 to 1 on the first observer, and only then does
		// startObserving run. A second observer only raises the count and does not subscribe
		// again.
		if (observerCount++ == 0) {
			startObserving();
		}
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		if (--observerCount == 0) {
			stopObserving();
		}
	}

}
