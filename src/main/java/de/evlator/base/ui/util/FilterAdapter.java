/*
 * Presents a filtered view of another typed adapter. The subclass's filter returns source
 * positions, and every index-based call maps a filtered index through that array to the source.
 * For a source of five items where filter returns {0, 2, 4}, getCount is 3 and getItem(1) yields
 * source item 2. The mapping is rebuilt lazily after a change notification, which the source
 * delivers through a registered observer.
 */
package de.evlator.base.ui.util;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.base.ui.widget.PageAdapter;

public abstract class FilterAdapter<T extends BaseAdapter<U>, U> extends BaseAdapter<U> implements PageAdapter {

	protected static final int[] EMPTY = new int[0];

	private final T mAdapter;
	private int[] mPositions;

	private final Observer mObserver = new Observer();

	protected FilterAdapter(final T adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		final int[] positions = filter(adapter);
		// filter runs here, before the subclass's own field initializers have run. Any zero-length
		// result is replaced by the shared EMPTY array, so isEmpty can test by identity.
		mPositions = positions.length == 0 && positions != EMPTY ? EMPTY : positions;
	}

	protected final T getAdapter() {
		return mAdapter;
	}

	@Override
	public int getCount() {
		// getCount rebuilds the mapping first. getItem, getView and the other index-based calls
		// read mPositions as it stands.
		regenerate();
		return mPositions.length;
	}

	@Override
	public U getItem(int position) {
		return mAdapter.getItem(mPositions[position]);
	}

	@Override
	public long getItemId(final int position) {
		return mAdapter.getItemId(mPositions[position]);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return mAdapter.getView(mPositions[position], view, parent);
	}

	@Override
	public boolean hasStableIds() {
		return mAdapter.hasStableIds();
	}

	@Override
	public boolean areAllItemsEnabled() {
		regenerate();
		for (int position : mPositions) {
			if (!mAdapter.isEnabled(position)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getItemViewType(final int position) {
		return mAdapter.getItemViewType(mPositions[position]);
	}

	@Override
	public int getViewTypeCount() {
		return mAdapter.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		regenerate();
		return mPositions == EMPTY;
	}

	@Override
	public boolean isEnabled(int position) {
		return mAdapter.isEnabled(mPositions[position]);
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		return mAdapter.getDropDownView(mPositions[position], view, parent);
	}

	@Override
	public View getPageView(final int position, final View view, final ViewGroup parent) {
		if (mAdapter instanceof PageAdapter) {
			return ((PageAdapter) mAdapter).getPageView(mPositions[position], view, parent);
		}
		// This passes the filtered position to getView, which maps it through mPositions.
		return getView(position, view, parent);
	}

	@Override
	public int getItemPosition(final U item) {
		if (item != null) {
			regenerate();
			for (int i = 0; i < mPositions.length; ++i) {
				final Object other = mAdapter.getItem(mPositions[i]);
				// Matches by identity or by equals, and returns the filtered index rather than the
				// source position.
				if (item == other || item.equals(other)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int getItemPosition(final long id) {
		regenerate();
		for (int i = 0; i < mPositions.length; ++i) {
			if (mAdapter.getItemId(mPositions[i]) == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void notifyDataSetChanged() {
		// Setting the mapping to null marks it stale, so the next regenerating call runs filter
		// again.
		mPositions = null;
		super.notifyDataSetChanged();
	}

	private void regenerate() {
		if (mPositions == null) {
			final int[] positions = filter(mAdapter);
			mPositions = positions.length == 0 && positions != EMPTY ? EMPTY : positions;
		}
	}

	protected abstract int[] filter(final T adapter);

	private class Observer extends DataSetObserver {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			// After invalidation the observer detaches from the source and the mapping is fixed at
			// EMPTY. This adapter then stays empty unless notifyDataSetChanged is called on it
			// directly.
			mAdapter.unregisterDataSetObserver(mObserver);
			mPositions = EMPTY;
			notifyDataSetInvalidated();
		}
	}
}
