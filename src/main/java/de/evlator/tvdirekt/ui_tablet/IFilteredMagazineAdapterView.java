/*
 * Interface for a view that reports a selected item position as an int.
 */
package de.evlator.tvdirekt.ui_tablet;

public interface IFilteredMagazineAdapterView {

	
	public int getRealSelectedItemPosition();
}
