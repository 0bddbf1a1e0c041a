package de.evlator.engine.widget.helper;

import de.evlator.engine.document.IPage;

/**
 * Die Schnittstelle zum Übermitteln der Volltextsuchergebnisse an die Applikation.
 */
public interface ISearchData
{
	/**
	 * Shared stateless instance for searches that have nothing to scan; it reports finished at
	 * once.
	 */
	static final SearchData NO_RESULT = new SearchData();

	/**
	 * Liefert die Gesamtseitenanzahl, die bei der Suche durchsucht wird.
	 *
	 * @return Anzahl
	 */
	int getSearchPageCount();

	/**
	 * Liefert die Anzahl der bisher gefundenen Treffer.
	 *
	 * @return Treffer
	 */
	int getSearchPageHits();

	/**
	 * Liefert die Anzahl der bisher bearbeiteten Seiten.
	 *
	 * @return Bisherige Anzahl Seiten
	 */
	int getSearchPageCurrent();

	/**
	 * Liefert einen Fortschrittsstatus zwischen 0.0f und 1.0f.
	 *
	 * @return Fortschritt.
	 */
	float getProgress();

	/**
	 * Liefert Status, ob die Suche läuft.
	 *
	 * @return Läuft/Läuft nicht.
	 */
	boolean isRunning();

	/**
	 * Liefert Status, ob die Suche abgebrochen wurde.
	 *
	 * @return Abgebrochen/Nicht abgebrochen.
	 */
	boolean isAborted();

	/**
	 * Liefert Status, ob die Suche beendet ist.
	 *
	 * @return Beendet.
	 */
	boolean isFinished();

	/**
	 * Stoppt die Hintergrundsuche, hat jedoch keine Auswirkung auf bereits ausgeführte Operationen.
	 *
	 * @see #isAborted
	 */
	void abort();

	/**
	 * Liefert die zwischenzeitlichen oder finalen Ergebnisse einer Hintergrund-Suchaktion.
	 *
	 * @param pRemove Betrachtene Seiten (Suchergebnisse) als bereits betrachtet markieren.
	 *            Mit <code>true</code> wird der Suchbuffer nach jedem
	 *            Methodenaufruf "geleert", es bleiben nur noch die Treffer innerhalb der aktuellen Suchperiode ("Lauf") übrig.
	 *            Mit <code>false</code> wird den Ergebnisse zum Abrufzeitpunkt nicht markiert, so dass diese weiterhin
	 *            bei nachfolgenden "getResult" Aufrufen zur Verfügung stehen.
	 * @return Liste der Treffer.
	 *         Nicht <code>null</code>, wenn keine Treffer erzielt wurden.
	 */
	IPage[] getResult(boolean pRemove);

	// Leerversion der Schnittstelle.
	final static class SearchData implements ISearchData
	{
		SearchData()
		{
		}

		@Override
		public int getSearchPageCount()
		{
			return 0;
		}

		@Override
		public int getSearchPageCurrent()
		{
			return 0;
		}

		@Override
		public int getSearchPageHits()
		{
			return 0;
		}

		@Override
		public float getProgress()
		{
			// Returns 1.0f, the end of the documented range of 0.0f to 1.0f;
			// SearchData.getProgress reports 1.0f when done.
			return 1.0f;
		}

		@Override
		public boolean isRunning()
		{
			return false;
		}

		@Override
		public boolean isAborted()
		{
			return false;
		}

		@Override
		public boolean isFinished()
		{
			return true;
		}

		@Override
		public void abort()
		{
		}

		@Override
		public IPage[] getResult(boolean pRemove)
		{
			// Never null, matching the contract for a search with no hits.
			return IPage.EMPTY;
		}
	}
}
