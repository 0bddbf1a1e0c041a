package de.evlator.engine.widget.helper;

/**
 * Schnittstelle für das Erhalten von Volltextsuchergebnissen.
 */
public interface ISearchListener
{
	/**
	 * Notifymethode für die Statusänderungen der Volltextsuche.
	 * 
	 * @param pSearchData Statusdaten und die bisherigen Treffer.
	 */
	void onSearchUpdate(ISearchData pSearchData);
}
