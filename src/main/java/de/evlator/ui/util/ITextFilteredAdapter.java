/*
 * Lets a caller pass a filter string typed by the user on to an adapter.
 */
package de.evlator.ui.util;

/**
 * An adapter whose items can be filtered by a text typed by the user; null shows all items.
 */
public interface ITextFilteredAdapter {

	void setFilterText(String filterText);

}
