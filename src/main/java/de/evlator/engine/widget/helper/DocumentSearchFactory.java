package de.evlator.engine.widget.helper;

import android.os.Handler;
import android.os.Message;

import de.evlator.engine.document.IDocument;
import de.evlator.engine.document.IGroup;
import de.evlator.engine.document.IPage;
import de.evlator.engine.document.Orientation;
import de.evlator.engine.util.Array;
import de.evlator.pdfreader.PDFCoreLooper;

/**
 * Searches run on the shared PDFCoreLooper thread, one message per search, so concurrent searches
 * run one after another.
 */
public class DocumentSearchFactory
{
	private static DocumentBackgroundHandler aBackgroundHandler;

	private DocumentSearchFactory()
	{
	}

	/**
	 * Liefert ein ISearchData Objekt für eine Suche im aktuellen Orientierungsmodus des IDocuments.
	 *
	 * @param pDocument Quelle des Dokuments, das durchsucht werden soll.
	 * @param pSearchText Suchtext, mit dem "IPage containsText()" aufgerufen wird.
	 * @param pSearchListener Callback-Objekt für Statusmeldungen.
	 * @return ISearchData Objekt, über das man auf die Suche zugreifen kann.
	 */
	public static ISearchData newSearch(IDocument pDocument, String pSearchText, ISearchListener pSearchListener)
	{
		// The orientation is read once at start; a later orientation change does not affect this
		// search.
		return newSearch(pDocument, pDocument.getCurrentOrientation(), pSearchText, pSearchListener);
	}

	/**
	 * Liefert ein ISearchData Objekt für eine Suche im übergebenen Orientierungsmodus des IDocuments.
	 *
	 * @param pDocument Quelle des Dokuments, das durchsucht werden soll.
	 * @param pOrientation Orientierungsmodus des Dokuments, das durchsucht werden soll.
	 * @param pSearchText Suchtext, mit dem "IPage containsText()" aufgerufen wird.
	 * @param pSearchListener Callback-Objekt für Statusmeldungen.
	 * @return ISearchData Objekt, über das man auf die Suche zugreifen kann.
	 */
	public static ISearchData newSearch(IDocument pDocument, Orientation pOrientation, String pSearchText, ISearchListener pSearchListener)
	{
		int							lPageCount, lGroupIndex, lSize;
		IGroup						lGroup;
		SearchData					lSearchData;

		// Wie viele Seiten enthält das aktuelle Dokument?
		for (lGroupIndex = 0, lSize = pDocument.getGroupCount(), lPageCount = 0; lGroupIndex < lSize; lGroupIndex++)
		{
			lGroup = pDocument.getGroup(lGroupIndex);
			lPageCount += lGroup.getPageCount(pOrientation);
		}
		// Lohnt sich überhaupt die Suche?
		if (lPageCount == 0)
		{
			// For an empty document the shared NO_RESULT instance is returned; no listener
			// callback is ever sent for it.
			return ISearchData.NO_RESULT;
		}
		else
		{
			// Suche mit Hintergrundthread starten...
			synchronized (DocumentSearchFactory.class)
			{
				// Created lazily under the class lock so that only one handler is ever bound to
				// the looper.
				if (aBackgroundHandler == null) aBackgroundHandler = new DocumentBackgroundHandler();
			}
			lSearchData = new SearchData(pDocument, pOrientation, pSearchText, pSearchListener);
			// running is set before the message is posted, so the caller sees isRunning() true at
			// once and abort() works before the search begins.
			lSearchData.running = true;
			lSearchData.pageCount = lPageCount;
			// The listener is called on the looper thread, not the caller's thread.
			Message.obtain(aBackgroundHandler, 0, lSearchData).sendToTarget();
			// Zurückliefern.
			return lSearchData;
		}
	}

	private static class DocumentBackgroundHandler extends Handler
	{
		DocumentBackgroundHandler()
		{
			super(PDFCoreLooper.getLooperInstance());
		}

		@Override
		public void handleMessage(Message pMessage)
		{
			SearchData					lSearchData;

			lSearchData = (SearchData) pMessage.obj;
			lSearchData.search(pMessage);
		}
	}

	private static class SearchData implements ISearchData
	{
		final IDocument document;
		final String text;
		final ISearchListener listener;

		/**
		 * Progress fields are written by the search thread and read by other threads without
		 * synchronization; only result is guarded.
		 */
		Orientation orientation;
		Array<IPage> result;
		boolean running, aborted, finished;
		int pageCount, pageHits;

		int currentPage;

		// Suchthread-Logik:
		int workGroupCursor;
		int workGroupPageCursor;

		public SearchData(IDocument pDocument, Orientation pOrientation, String pSearchText, ISearchListener pSearchListener)
		{
			this.document = pDocument;
			this.orientation = pOrientation;
			this.text = pSearchText;
			this.listener = pSearchListener;

			// Suchthread-Logik:
			this.workGroupCursor = 0;
			this.workGroupPageCursor = 0;
		}

		@Override
		public int getSearchPageCount()
		{
			return this.pageCount;
		}

		@Override
		public int getSearchPageHits()
		{
			return this.pageHits;
		}

		@Override
		public float getProgress()
		{
			// Example: 3 of 12 pages done gives 0.25. pageCount is always above 0 here because
			// empty documents never create a SearchData.
			return this.currentPage / (float) this.pageCount;
		}

		@Override
		public int getSearchPageCurrent()
		{
			return this.currentPage;
		}

		@Override
		public boolean isRunning()
		{
			return this.running;
		}

		@Override
		public boolean isAborted()
		{
			return this.aborted;
		}

		@Override
		public boolean isFinished()
		{
			return this.finished;
		}

		// ==========================================================================
		// Interface: ISearchData
		// ==========================================================================

		@Override
		public void abort()
		{
			// The search loop checks running before each page, so the page being processed still
			// completes; finished is never set here.
			this.aborted = true;
			this.running = false;
		}

		void search(Message pMessage)
		{
			int lGroupCount, lPageCount;
			boolean lIsRunning;
			IGroup lGroup;
			IPage lPage;

			lGroupCount = document.getGroupCount();
			lIsRunning = true;

			// The cursors live in the object, so a later call could continue where an aborted run
			// stopped.
			while (running && (workGroupCursor < lGroupCount))
			{
				lGroup = document.getGroup(workGroupCursor);
				lPageCount = lGroup.getPageCount(orientation);

				// lIsRunning captures the flag each time, telling whether the inner loop ended
				// through abort or by running out of pages.
				while ((lIsRunning = running) && (workGroupPageCursor < lPageCount))
				{
					lPage = lGroup.getPage(orientation, workGroupPageCursor);
					if (lPage.containsText(text))
					{
						pageHits++;
						synchronized (this)
						{
							if (result == null) result = new Array<IPage>(1, 4);
							result.push(lPage);
						}
					}
					// Called after every page, match or not, and once more after the loop;
					// listeners should expect many calls.
					listener.onSearchUpdate(this);
					workGroupPageCursor++;
					currentPage++;
				}

				// Schleife beendet und lIsRunning noch true?
				if (lIsRunning)
				{
					// The page cursor is only reset after a group is fully scanned; after an abort
					// it keeps its position, yet workGroupCursor still moves on below.
					workGroupPageCursor = 0;
				}
				
				// Nächste Gruppe.
				workGroupCursor++;
			}

			// Schleifen unterbrochen.
			this.finished = !this.aborted;
			this.running = false;
			// Suche beendet...
			listener.onSearchUpdate(this);
		}

		// ==========================================================================
		// Interface: ISearchData
		// ==========================================================================

		@Override
		public IPage[] getResult(boolean pRetrieve)
		{
			IPage[] lTempResult;

			// Ergebnisbuffer zurückgeben.
			synchronized (this)
			{
				// Returns the shared IPage.EMPTY rather than null when there are no hits.
				if (result == null || result.isEmpty())
				{
					return IPage.EMPTY;
				}
				else
				{
					// With pRetrieve true the buffer is cleared under the same lock, so each hit
					// is delivered exactly once to retrieving callers.
					lTempResult = result.toArray(new IPage[result.size()]);
					if (pRetrieve)
					{
						// Abgerufene Ergebnisse verwerfen.
						result.clear();
					}
					return lTempResult;
				}
			}
		}
	}
}
