/*
 * Filters the magazines of a wrapped MagazineAdapter by issue number, by issue year and,
 * optionally, by whether the issue is downloaded. Each setter changes a criterion and calls
 * notifyDataSetChanged only when the value actually changes. That method rebuilds aItems, the
 * wrapped positions that pass every active criterion, and updates an optional reset button that is
 * visible while an edition or year filter is set. Position-based overrides translate through
 * aItems whenever aItemLength is not -1.
 */
package de.evlator.tvdirekt.model.session;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import de.evlator.base.kiosk.Magazine;
import de.evlator.tvdirekt.ui_tablet.IDownloadTaskListener;
import de.evlator.base.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

public class FilteredMagazineAdapter extends WrappedAdapter<Magazine, MagazineAdapter> implements ListAdapter
{
	//
	// *** enum
	//

	public enum TYPE
	{
		YEAR,
		EDITION,
		UNKNOWN
	}

	//
	// *** attributes
	//

	private View aButtonFilterReset;
	/**
	 * -1 disables the year criterion; otherwise the magazine's issue year must equal it.
	 * aFilterEdition below works the same way for the issue number.
	 */
	private int aFilterYear = -1;
	private int aFilterEdition = -1;

	private int[] aItems = Helper.EMPTY_INT_ARRAY;
	/**
	 * Number of valid entries in aItems, or -1 when positions map straight through to the wrapped
	 * adapter.
	 */
	private int aItemLength = -1;
	private boolean aShowDeleteButton = false;
	private boolean aShownOnlyDownloaded = false;

	/**
	 * The application context is kept rather than the one passed in; isDownloaded is checked
	 * against it.
	 */
	protected final Context aApplicationContext;

	//
	// *** constructors
	//

	public FilteredMagazineAdapter(final Context context)
	{
		super();
		aApplicationContext = context.getApplicationContext();
	}

	public FilteredMagazineAdapter(final MagazineAdapter wrappedAdapter, final Context context)
	{
		super(wrappedAdapter);
		aApplicationContext = context.getApplicationContext();
	}

	//
	// *** overwritten methods
	//

	@Override
	public void notifyDataSetChanged()
	{
		final MagazineAdapter magazineAdapter = getAdapter();

		if (magazineAdapter != null) {
			// Read by index alongside super.getCount(), so the array must hold the magazines in
			// the wrapped adapter's order and be at least that long.
			final Magazine[] magazines = magazineAdapter.getMagazines();

			if (aFilterEdition == -1 && aFilterYear == -1) {
				aItems = Helper.EMPTY_INT_ARRAY;
				aItemLength = -1;
			}

			final int length = super.getCount();
			// Starts the rebuild empty; aItems is grown entry by entry from index 0.
			aItemLength = 0;

			for (int i = 0; i < length; ++i) {
				boolean allowEdition = true;
				boolean allowYear = true;

				// A magazine passes only if every active criterion holds. With edition 5 set and
				// no year, issue 5 of any year is kept; with the downloaded-only flag set, it must
				// also be downloaded.
				if (aFilterEdition != -1)
					if (magazines[i].getIssueNumber() != aFilterEdition)
						allowEdition = false;

				if (aFilterYear != -1)
					if (magazines[i].getIssueYear() != aFilterYear)
						allowYear = false;

				// Clearing both flags excludes a magazine that is not downloaded, whatever its
				// edition and year.
				if (aShownOnlyDownloaded && !magazines[i].isDownloaded(aApplicationContext))
				{
					allowEdition = allowYear = false;
				}

				if (allowEdition && allowYear) {
					aItems = Helper.resize(aItems, aItemLength + 1);

					aItems[aItemLength++] = i;
				}
			}
		}

		// The reset button tracks only the edition and year filters, not the downloaded-only flag.
		boolean filterActive = true;
		if (aFilterEdition == -1 && aFilterYear == -1) filterActive = false;

		setResetFilterButtonVisibility(filterActive);
		super.notifyDataSetChanged();
	}

	public int getRealPosition(int position)
	{
		if (aItemLength != -1)
			position = aItems[position];

		return position;
	}

	@Override
	public int getCount()
	{
		return aItemLength != -1 ? aItemLength : super.getCount();
	}

	@Override
	public Magazine getItem(int position)
	{
		return aItemLength != -1 ? super.getItem(aItems[position]) : super.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions at or beyond the filtered count fall back to the wrapped adapter's own id for
		// that position.
		return aItemLength != -1 && position < aItemLength ? super.getItemId(aItems[position]) : super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position)
	{
		return aItemLength != -1 ? super.getItemViewType(aItems[position]) : super.getItemViewType(position);
	}

	@Override
	public View getPageView(int position, View convertView, ViewGroup parent)
	{
		return aItemLength != -1 ? super.getPageView(aItems[position], convertView, parent) : super.getPageView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return aItemLength != -1 ? super.getView(aItems[position], convertView, parent) : super.getView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return aItemLength != -1 ? super.getDropDownView(aItems[position], convertView, parent) : super.getDropDownView(position, convertView, parent);
	}

	//
	// *** my own methods
	//

	/**
	 * passes the IDownloadTaskListener on to the wrapped adapter
	 */
	public void setDownloadTaskListener(IDownloadTaskListener listener)
	{
		if (getAdapter() != null)
		{
			getAdapter().setDownloadTaskListener(listener);
		}

	}

	public String getMagazineEditionAndYearByItem(Magazine item)
	{
		if (getAdapter() != null)
		{
			return getAdapter().getMagazineEditionAndYearByItem(item);
		}

		return "Missing Data";

	}

	public void setFilterByType(final TYPE type, final String value)
	{
		// Parsed before the type is checked, so a non-numeric value throws NumberFormatException
		// even for UNKNOWN.
		final int newValue = Integer.parseInt(value);

		switch (type)
		{
			// Setting the value already in force returns early without a rebuild.
			case EDITION:
				if (newValue != aFilterEdition)
					aFilterEdition = newValue;
				else
					return;
				break;

			case YEAR:
				if (newValue != aFilterYear)
					aFilterYear = newValue;
				else return;
				break;

			default:
				return;
		}
		notifyDataSetChanged();
	}

	public void setShowOnlyDownload(boolean showOnlyDownload)
	{
		if (aShownOnlyDownloaded != showOnlyDownload)
		{
			aShownOnlyDownloaded = showOnlyDownload;
			notifyDataSetChanged();
		}
	}

	public void resetFilter()
	{
		// Does nothing when neither filter is set; the downloaded-only flag is kept in every case.
		if (aFilterEdition == -1 && aFilterYear == -1) return;

		aFilterEdition = -1;
		aFilterYear = -1;
		notifyDataSetChanged();
	}

	/**
	 * Finds the filtered position of the magazine with this id by linear search. Returns -1 if it
	 * is not among the matches or if aItemLength is -1, since the loop then never runs.
	 */
	public int getItemPosition(long itemId)
	{
		for (int i = 0; i < aItemLength; ++i)
		{
			if (getAdapter().getItemId(aItems[i]) == itemId)
				return i;
		}

		return -1;
	}

	/**
	 * Flips the flag that isDeleteButtonShown returns, then notifies observers.
	 */
	public void toogleDeleteButton()
	{
		aShowDeleteButton = !aShowDeleteButton;
		notifyDataSetChanged();
	}

	public void setShowDeleteButton(boolean showButton)
	{
		if (aShowDeleteButton == showButton) return;

		aShowDeleteButton = showButton;

		notifyDataSetChanged();
	}

	public boolean isDeleteButtonShown()
	{
		return aShowDeleteButton;
	}

	private void setResetFilterButtonVisibility(boolean isVisible)
	{
		if (aButtonFilterReset != null)
			aButtonFilterReset.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Stores the button and applies the current filter state to it at once, since it may be
	 * attached after filters were set.
	 */
	public void setFilterResetButton(View aButtonFilterReset)
	{
		this.aButtonFilterReset = aButtonFilterReset;
		boolean isVisible = true;
		if (aFilterEdition == -1 && aFilterYear == -1) isVisible = false;

		setResetFilterButtonVisibility(isVisible);
	}
}
