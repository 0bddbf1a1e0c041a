/*
 * Keeps a growable int array with a count of used slots and a sorted flag. add appends an id and
 * clears the flag. Both indexOf and obtainStyledAttributes go through sortedAttributes, which
 * trims the array to the count and sorts it when needed, so both see the same order.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Collects attribute ids for one obtainStyledAttributes call. The platform reads the ids only when
 * they are in ascending order, so they are sorted there, and {@link #indexOf(int)} gives an id's
 * index in the returned TypedArray, whatever the order they were added in.
 */
public class AttributeSetHelper {

	private int[] attributes;
	private int count;
	private boolean sorted;

	public AttributeSetHelper(final int... attributes) {
		// The varargs array may be the caller's own, and sorting it in place would reorder the
		// caller's data.
		this.attributes = attributes.clone();
		this.count = attributes.length;
	}

	public void add(final int attribute) {
		if (count == attributes.length) {
			// Capacity doubles and is at least 8; the first add to an empty helper grows the array
			// from 0 to 8 slots.
			attributes = Arrays.copyOf(attributes, Math.max(8, count * 2));
		}
		attributes[count++] = attribute;
		sorted = false;
	}

	/**
	 * The index of the attribute in the TypedArray of {@link #obtainStyledAttributes}, or -1 for an
	 * attribute that was not added.
	 */
	public int indexOf(final int attribute) {
		final int[] ids = sortedAttributes();
		// If the same id was added twice, binarySearch returns the index of one of the copies. A
		// missing id gives a negative value, which becomes -1.
		final int index = Arrays.binarySearch(ids, attribute);
		return index < 0 ? -1 : index;
	}

	public TypedArray obtainStyledAttributes(final Context context, final AttributeSet attrs) {
		return context.obtainStyledAttributes(attrs, sortedAttributes());
	}

	private int[] sortedAttributes() {
		// After add grows the array it has unused zero slots. For example, adding one id to three
		// gives a length of 8 and a count of 4, so the array is trimmed to the count before
		// sorting; otherwise the zeros would be sorted in too.
		if (!sorted || attributes.length != count) {
			attributes = Arrays.copyOf(attributes, count);
			Arrays.sort(attributes);
			sorted = true;
		}
		return attributes;
	}

}
