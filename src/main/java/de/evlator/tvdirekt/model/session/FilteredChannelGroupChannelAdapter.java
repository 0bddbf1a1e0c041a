/*
 * Shows a filtered view of a ChannelGroupChannelAdapter's channels, keeping only those whose
 * cleaned name contains every word of a search text. setFilterText lowercases, splits, sorts and
 * deduplicates the words, and it triggers a rebuild only when the word set changes.
 * notifyDataSetChanged then scans the wrapped adapter and records the positions that match in
 * aItems. While aItemLength is not -1, every position-based override maps through aItems;
 * otherwise it passes positions straight through.
 */
package de.evlator.tvdirekt.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.base.ui.util.WrappedAdapter;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilteredChannelGroupChannelAdapter extends WrappedAdapter<Channel, ChannelGroupChannelAdapter> implements ITextFilteredAdapter
{
	//
	// *** constants
	//

	// comparator for String
	private static final StringComparator COMPARATOR = new StringComparator();

	//
	// *** attributes
	//

	private String[] aFilterTexts;

	/**
	 * Maps filtered positions to wrapped positions. Only the first aItemLength entries count,
	 * since the array is reused across rebuilds and entries past that may be stale.
	 */
	private int[] aItems = Helper.EMPTY_INT_ARRAY;
	/**
	 * -1 means no filter, so every override passes positions through unchanged; 0 or more is the
	 * number of matches.
	 */
	private int aItemLength = -1;

	//
	// *** constructors
	//

	public FilteredChannelGroupChannelAdapter()
	{
		super();
	}

	public FilteredChannelGroupChannelAdapter(final ChannelGroupChannelAdapter wrappedAdapter)
	{
		super(wrappedAdapter);
	}

	//
	// *** overwritten methods
	//

	public void notifyDataSetChanged()
	{
		if (aFilterTexts != null) {
			final int length = super.getCount();
			// Reset before the scan so each rebuild overwrites aItems from index 0 instead of
			// appending.
			aItemLength = 0;

			for (int i = 0; i < length; ++i) {
				final Channel item = super.getItem(i);
				final String s = item.getNameClean();

				// With a filter active, channels without a cleaned name never match.
				if (s == null || s.length() == 0)
					continue;

				// Uses the same German lowercasing as the filter words in setFilterText, so the
				// containment test is case-insensitive on both sides.
				final String lower = s.toLowerCase(Locale.GERMAN);

				// j stops at the first word not found, and reaching the end means all words occur:
				// the words ["plus","sport"] match "Sport Plus" but not "Sport 1".
				int j = 0;
				while (j < aFilterTexts.length && lower.indexOf(aFilterTexts[j]) != -1)
					++j;

				if (j == aFilterTexts.length) {
					aItems = Helper.growAligned(aItems, aItemLength + 1);
					aItems[aItemLength++] = i;
				}
			}
		}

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
	public Channel getItem(int position)
	{
		return aItemLength != -1 ? super.getItem(aItems[position]) : super.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return aItemLength != -1 ? super.getItemId(aItems[position]) : super.getItemId(position);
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

	public void setFilterText(final String filterText)
	{
		// try to skip null
		if (filterText == null) {
			if (aFilterTexts != null) {
				aFilterTexts = null;
				aItemLength = -1;
				notifyDataSetChanged();
			}
		}
		else {
			// Uses the same locale as the names and splits on runs of spaces, so "News  Sport"
			// becomes ["news","sport"].
			final String[] split = filterText.toLowerCase(Locale.GERMAN).split(" +");

			if (split == null || split.length == 0) {
				if (aFilterTexts != null) {
					aFilterTexts = null;
					aItemLength = -1;
					notifyDataSetChanged();
				}
			}
			else {
				// sort
				Arrays.sort(split, COMPARATOR);

				// remove duplicates
				int remove = 0;
				// Each duplicate shifts the tail one slot left and shortens the live length by
				// one; --i rechecks the slot that received the shifted word. For ["a","a","b"], at
				// i=1 the copy gives ["a","b","b"] and remove=1, leaving the live part ["a","b"].
				for (int i = 1; i < split.length - remove; ++i) {
					final String s = split[i];

					if (s.equals(split[i - 1])) {
						System.arraycopy(split, i, split, i - 1, split.length - i - remove);

						++remove;
						--i;
					}
				}

				// test for skip
				if (aFilterTexts == null || aFilterTexts.length != split.length - remove) {
					aFilterTexts = Helper.resize(split, split.length - remove);
					aItemLength = -1;
					notifyDataSetChanged();
				}
				else {
					int i;
					// Both arrays are sorted and deduplicated, so an element-wise comparison
					// detects any change.
					for (i = 0; i < aFilterTexts.length && aFilterTexts[i].equals(split[i]); ++i);

					if (i != aFilterTexts.length) {
						aFilterTexts = Helper.resize(split, split.length - remove);
						aItemLength = -1;
						notifyDataSetChanged();
					}
				}
			}
		}
	}

	//
	// *** internal helper
	//

	private static class StringComparator implements Comparator<String>
	{
		public int compare(final String s1, final String s2)
		{
			return s1.compareTo(s2);
		}
	}
}
