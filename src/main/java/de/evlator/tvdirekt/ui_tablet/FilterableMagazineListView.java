/*
 * A horizontal magazine list with the same self-managed selection as the grid: a position and a
 * stable id, checked against the adapter on each data change and re-found by id when items move.
 * setAdapter moves the data observer and selects the first item. updateSelection repairs the
 * selection after changes, and every change reaches the OnItemSelectedListener. Unlike the grid,
 * setSelection also tells a FilteredMagazineAdapter of a data change after the listener has run.
 * setOrientationVisibility and onConfigurationChanged restrict visibility to one screen
 * orientation.
 */
package de.evlator.tvdirekt.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewDebug;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import de.evlator.base.util.DataSetObserver;
import de.evlator.tvdirekt.model.session.FilteredMagazineAdapter;
import de.evlator.ui.AbstractOrientationListView;
import de.evlator.base.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

public class FilterableMagazineListView extends AbstractOrientationListView<ListAdapter> implements
		IFilteredMagazineAdapterView, IViewOrientationVisibility {

	/**
	 * Selected adapter position; -1 means no selection.
	 */
	private int aItemPosition = -1;

	/**
	 * Selected item's id. Long.MIN_VALUE equals AdapterView.INVALID_ROW_ID and marks no selection.
	 */
	private long aItemId = Long.MIN_VALUE;

	/**
	 * 0 keeps the list visible in every orientation; portrait or landscape shows it only in that
	 * orientation.
	 */
	private int aOrientationVisibility = 0;

	public FilterableMagazineListView(final Context context) {
		this(context, null);
	}

	public FilterableMagazineListView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FilterableMagazineListView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	/**
	 * After rotation, shows or hides the list by comparing the stored rule with the new
	 * orientation; a rule of 0 leaves visibility alone.
	 */
	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {

		// base
		super.onConfigurationChanged(newConfig);

		// visibility?
		if (aOrientationVisibility != 0) {

			// show
			if (aOrientationVisibility == newConfig.orientation) {

				this.setVisibility(View.VISIBLE);

				// hide
			} else {

				this.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility() {

		return aOrientationVisibility;
	}

	/**
	 * The new rule takes effect immediately against the current orientation. Unknown values return
	 * early, so the old rule stays in force.
	 */
	@Override
	public void setOrientationVisibility(final int value) {

		// changed?
		if (aOrientationVisibility != value) {

			// show?
			if (value == 0) {

				this.setVisibility(View.VISIBLE);

				// show/hide?
			} else if ((value == Configuration.ORIENTATION_PORTRAIT) || (value == Configuration.ORIENTATION_LANDSCAPE)) {

				// show
				if (this.getResources().getConfiguration().orientation == value) {

					this.setVisibility(View.VISIBLE);

					// hide
				} else {

					this.setVisibility(View.GONE);
				}

				// unknown
			} else {

				return;
			}

			// set
			aOrientationVisibility = value;
		}
	}

	/**
	 * Converts the position within the filtered list to the position in the full data when the
	 * adapter is a FilteredMagazineAdapter; otherwise the position, including -1, is returned
	 * unchanged.
	 */
	@Override
	public int getRealSelectedItemPosition() {

		// get
		final ListAdapter adapter = this.getAdapter();
		final int position = aItemPosition;

		// filtered?
		if ((position != -1) && (adapter instanceof FilteredMagazineAdapter)) {

			// cast and request
			return ((FilteredMagazineAdapter) adapter).getRealPosition(position);
		}

		return position;
	}

	@Override
	public void setAdapter(final ListAdapter value) {

		// changed?
		final Adapter adapter = this.getAdapter();
		// Order matters here: the base class gets the adapter first, then the observer is
		// unregistered from the old adapter and registered on the new one.
		if (value != adapter) {

			// set
			super.setAdapter(value);

			// unregister
			if (adapter != null) adapter.unregisterDataSetObserver(mDataObserver);

			// get
			int position;
			long id;

			// set
			if (value != null) {

				// create
				if (mDataObserver == null) {

					// Reached only if setAdapter is called during the superclass constructor,
					// before the field initializer has assigned mDataObserver. This observer
					// refreshes the selection without requesting a layout.
					mDataObserver = new DataSetObserver() {

						@Override
						public void onChangedRouted() {

							FilterableMagazineListView.this.updateSelection();
						}
					};
				}

				// register
				value.registerDataSetObserver(mDataObserver);

				// default
				position = value.getCount() > 0 ? 0 : -1;
				// Defaults to the first item of the new adapter; an empty adapter gives -1 and
				// Long.MIN_VALUE.
				id = position != -1 ? value.getItemId(position) : Long.MIN_VALUE;

				// unset
			} else {

				position = -1;
				id = Long.MIN_VALUE;
			}

			// set
			aItemPosition = position;
			aItemId = id;

			// update
			this.invalidate();

			// listener?
			final AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
			// With no valid id, listeners get onNothingSelected instead of onItemSelected.
			if (listener != null) {

				// changed
				if (id != AdapterView.INVALID_ROW_ID) {

					// send signal
					listener.onItemSelected(this, this.getSelectedView(), position, id);

					// reset
				} else {

					listener.onNothingSelected(this);
				}
			}
		}
	}

	/**
	 * Keeps the stored selection consistent with changed data. With none stored, it selects item 0
	 * if any exist. If the stored position no longer holds the stored id, it scans for that id and
	 * moves the position to where it is found. If the id is gone, it takes the last item when the
	 * list has shrunk below the old position (position 7, now 4 items, gives 3); otherwise item 0,
	 * or nothing when empty.
	 */
	private void updateSelection() {

		// current
		int position = aItemPosition;
		long id = aItemId;

		// select first
		if ((position == -1) || (id == Long.MIN_VALUE)) {

			// select first
			if (this.getCount() > 0) {

				position = 0;
				id = this.getItemIdAtPosition(position);
			}

			// update
		} else {

			// make sure that we still have valid values
			if ((position >= this.getCount()) || (id != this.getItemIdAtPosition(position))) {

				// get adapter
				final Adapter adapter = this.getAdapter();
				final int itemCount = adapter != null ? adapter.getCount() : 0;
				int found;
				for (found = 0; found < itemCount; found++) {

					if (adapter.getItemId(found) == id) break;
				}

				// not found?
				if (found == itemCount) {

					// previous?
					if ((itemCount < position) && (itemCount > 0)) {

						position = itemCount - 1;
						id = adapter.getItemId(position);

						// first?
					} else if (itemCount > 0) {

						position = 0;
						id = this.getItemIdAtPosition(position);

						// reset
					} else {

						position = -1;
						id = Long.MIN_VALUE;
					}
				} else {

					position = found;
				}
			}
		}

		// changed?
		if ((position != aItemPosition) || (id != aItemId)) {

			// set
			aItemPosition = position;
			aItemId = id;

			// update
			this.invalidate();

			// listener?
			final AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
			if (listener != null) {

				// changed
				if (id != AdapterView.INVALID_ROW_ID) {

					// send signal
					listener.onItemSelected(this, this.getSelectedView(), aItemPosition, aItemId);

					// reset
				} else {

					listener.onNothingSelected(this);
				}
			}
		}
	}

	@Override
	@ViewDebug.CapturedViewProperty
	public int getCount() {

		// Throws if no adapter is set; callers reach it only while an adapter is registered.
		return this.getAdapter().getCount();
	}

	@Override
	@ViewDebug.ExportedProperty
	public View getSelectedView() {

		// has selected?
		if ((aItemId != AdapterView.INVALID_ROW_ID) && (aItemPosition != -1)) {

			// get count
			final int count = this.getChildCount();

			// found
			View child;
			// Only attached child views are checked, so a selected item outside the visible range
			// gives null.
			for (int i = count - 1; i >= 0; i--) {

				// check
				child = this.getChildAt(i);
				if (this.getPositionForView(child) == aItemPosition) return child;
			}
		}

		// none
		return null;
	}

	@Override
	public Object getSelectedItem() {

		return this.getItemAtPosition(aItemPosition);
	}

	@Override
	public long getSelectedItemId() {

		return aItemId;
	}

	@Override
	public int getSelectedItemPosition() {

		return aItemPosition;
	}

	/**
	 * Does not call the superclass, so the list neither scrolls nor changes its built-in
	 * selection. A negative position or a missing adapter yields INVALID_ROW_ID and stores -1.
	 * Nothing happens when the position is unchanged.
	 */
	@Override
	public void setSelection(final int position) {

		// check id
		final long id = this.getItemIdAtPosition(position);

		// check position
		final int newPos = id != AdapterView.INVALID_ROW_ID ? position : -1;

		// new?
		if (aItemPosition != newPos) {

			// set
			aItemPosition = newPos;
			aItemId = id;

			// listener?
			final AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
			if (listener != null) {

				// changed
				if (id != AdapterView.INVALID_ROW_ID) {

					// send signal
					listener.onItemSelected(this, this.getSelectedView(), aItemPosition, aItemId);

					// reset
				} else {

					listener.onNothingSelected(this);
				}
			}
			// Only a FilteredMagazineAdapter is notified, and only after the listener has run, so
			// whatever reacts to the change sees the new selection already stored.
			if (getAdapter() instanceof FilteredMagazineAdapter) ((FilteredMagazineAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Bridges adapter callbacks to the view: content changes repair the selection and request a
	 * layout, while invalidation just redraws.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {

		@Override
		public void onChangedRouted() {

			FilterableMagazineListView.this.updateSelection();

			FilterableMagazineListView.this.requestLayout();
		}

		@Override
		public void onInvalidatedRouted() {

			FilterableMagazineListView.this.invalidate();
		}
	};

	/**
	 * Reports a horizontal orientation to the base list class.
	 */
	@Override
	protected int getOrientation() {
		return android.widget.LinearLayout.HORIZONTAL;
	}
}
