package de.evlator.engine.document;

import org.json.JSONException;

/**
 * Navigation state of a document: the current orientation, page, logical page and group. Pages are
 * indexed per orientation. Logical pages and groups sit above the pages.
 */
public interface IDocument {

	/**
	 * Liefert die aktuelle Orientierung zurück.
	 * 
	 * @return
	 * 
	 * @see #setCurrentOrientation(Orientation)
	 */
	public Orientation getCurrentOrientation();
	
	/**
	 * Liefert das Menu page.
	 */
	public IPage getMenuPage();
	
	/**
	 * Setzt Orientation.
	 * 
	 * @param orientation
	 * 
	 * @see #getCurrentOrientation()
	 */
	public void setCurrentOrientation(final Orientation orientation);

	/**
	 * Liefert die aktuelle Seite vom aktuellen Kapitel zurück.
	 * 
	 * @return
	 * 
	 * @see #setCurrentPage(int)
	 */
	public IPage getCurrentPage();
	
	/**
	 * Liefere den Page Index für die currentPage.
	 * 
	 * @return Index der aktuellen Seite des Gesamtdokuments.
	 */
	public int getCurrentPageIndex();
	
	/**
	 * Setzt die aktuelle Page.
	 * 
	 * @param page die neue Seite.
	 * 
	 * @see #getCurrentPage()
	 */
	public boolean setCurrentPage(final IPage page);
	
	/**
	 * Setzt die Seiten-Index global pro SeitenOrientierung.
	 * 
	 * @param index
	 * 
	 * @see #setCurrentPage(IPage)
	 */
	public boolean setCurrentPage(final int index);
	
	/**
	 * Liefert die nächste {@link IPage} zurück. 
	 * 
	 * @return <tt>null</tt> wenn keine vorhanden ist.
	 */
	public IPage getNextPage();
	
	/**
	 * Liefert die vorhergehende {@link IPage} zurück.
	 * 
	 * @return <tt>null</tt> wenn keine vorhanden ist.
	 */
	public IPage getPreviousPage();
	
	/**
	 * Liefere die Seite am Index des Dokuments.
	 * 
	 * @param index
	 * 
	 * @return Fehler bei Index ausserhalb des Bereiches
	 */
	public IPage getPage(final int index);
	
	/**
	 * Liefere die Seite mit id oder null wenn die Id nicht bekannt ist.
	 * @param id
	 * @return
	 */
	public IPage getPage(final String id);
	
	/**
	 * Liefere die Anzahl der Seiten.
	 * @return
	 */
	public int getPageCount();
	
	/**
	 * Creates a page from the given url. Parsing its data can throw JSONException.
	 */
	public IPage newPage(final String url) throws JSONException;
	
	/**
	 * Liefere die nächste logische Page zurück.
	 * 
	 * @return
	 */
	public ILogicalPage getNextLogicalPage();
	
	/**
	 * Liefert die vorhergehende logische Page zurück.
	 * 
	 * @return
	 */
	public ILogicalPage getPreviousLogicalPage();
	
	/**
	 * Liefere das logische ToC. Nil wenn normale Seiten genutzt werden.
	 * @return
	 */
	public ILogicalPage getTOCPage();
	
	/** 
	 * Suche und liefere die erste nicht leere Gruppe hinter der currentGroup. Null wenn keine vorhanden.
	 * 
	 * @return null wenn keine vorhanden.
	 */
	public IGroup getNextNonEmptyGroup();
	
	/**
	 * Liefert die erste nicht leere Gruppe vor der currentGroup zurück.
	 * 
	 * @return null wenn keine vorhanden.
	 * 
	 * @see #getPreviousLogicalPage()
	 * @see #getNextLogicalPage()
	 * @see #setCurrentLogicalPage(int)
	 */
	public IGroup getPreviousNonEmptyGroup();

	/**
	 * Liefert die nächste Gruppe hinter der currentGroup.
	 */
	public IGroup getNextGroup();
	
	/**
	 * Liefert die vorhergehende Gruppe vor der currentGroup.
	 * 
	 * @see #getPreviousNonEmptyGroup()
	 * @see #getNextGroup()
	 * @see #getNextLogicalPage()
	 * @see #getPreviousLogicalPage()
	 * @see #setCurrentGroup(int)
	 * @see IGroup#getLogicalPageCount()
	 * @see IGroup#getLogicalPage(int)
	 */
	public IGroup getPreviousGroup();
	
	/**
	 * Liefert die aktuelle Logische Page des aktuellen Chapters zurück.
	 * 
	 * @return die zuletzt gewählte Seite.
	 * 
	 * @see #setCurrentLogicalPage(int)
	 */
	public ILogicalPage getCurrentLogicalPage();

	/**
	 * Liefere den Index der currentLogicalPage zurück.
	 * @return
	 */
	public int getCurrentLogicalPageIndex();
	
	/**
	 * Setzt die aktuelle logische Seite.
	 * 
	 * @param index
	 * 
	 * @return false wenn ungültig
	 * 
	 * @see #getCurrentLogicalPage()
	 * @see #getCurrentLogicalPageIndex()
	 */
	public boolean setCurrentLogicalPage(final int index);

	/**
	 * Setzt die aktuelle logische Seite.
	 * 
	 * @param page
	 * 
	 * @see #getCurrentLogicalPage()
	 * @see #getCurrentLogicalPageIndex()
	 */
	public boolean setCurrentLogicalPage(final ILogicalPage page);
	
	/**
	 * Liefere eine LogicalPage.
	 * 
	 * @param index
	 * @return
	 */
	public ILogicalPage getLogicalPage(final int index);
	
	/**
	 * Lookup For given page.
	 * 
	 * @param page
	 */
	public IGroup lookupGroup(final IPage page);
	
	/**
	 * Lookup For given page.
	 * 
	 * @param page
	 */
	public ILogicalPage lookupLogicalPage(final IPage page);
	
	/**
	 * Lookup for LogicalPage with Id.
	 * 
	 * @param id Id der LogicalPage.
	 * @return
	 */
	public ILogicalPage lookupLogicalPage(final String id);
	
	/**
	 * Lookup for Page with Id.
	 * 
	 * @param id Id der Page.
	 * @return
	 */
	public IPage lookupPage(final String id);

	/**
	 * Liefere eine LogicalPage.
	 * 
	 * @param id
	 * @return
	 */
	public ILogicalPage getLogicalPage(final String id);

	/**
	 * Liefere die Anzahl der LogicalPages.
	 * @return
	 */
	public int getLogicalPageCount();
	
	/**
	 * Liefere die currentGroup zurück.
	 * 
	 * @return
	 * 
	 * @see #getCurrentGroupIndex()
	 */
	public IGroup getCurrentGroup();
	
	/**
	 * Liefere den Index der CurrentGroup zurück.
	 * 
	 * @return -1 wenn die CurrentGroup null ist.
	 * 
	 * @see #getCurrentGroup()
	 */
	public int getCurrentGroupIndex();
	
	/**
	 * Setze currentGroup. Schaltet auf die erste {@link ILogicalPage} der Gruppe.
	 * 
	 * @return true wenn eine gültige Gruppe ist.
	 * 
	 * @see #setCurrentLogicalPage(int)
	 * @see #setCurrentGroup(int)
	 * @see #getCurrentGroup()
	 * @see #getCurrentLogicalPage()
	 */
	public boolean setCurrentGroup(final IGroup group);
	
	/**
	 * Setze currentGroup pro Index. Schaltet auf die erste {@link ILogicalPage} der Gruppe.
	 * 
	 * @return true wenn ein gültiger Index ist.
	 * 
	 * @see #setCurrentLogicalPage(int)
	 * @see #setCurrentGroup(IGroup)
	 * @see #getCurrentGroup()
	 * @see #getCurrentLogicalPage()
	 */
	public boolean setCurrentGroup(final int index);
	
	/**
	 * Index der Gruppe als Child dieses Document.
	 * 
	 * @return
	 * 
	 * @see #getGroup(int)
	 */
	public int indexOf(final IGroup group);
	
	/**
	 * Liefert die Gruppe zum Index.
	 * 
	 * @param index
	 */
	public IGroup getGroup(final int index);
	
	/**
	 * Suche die Group mit Id.
	 * 
	 * Die Group muss innerhalb des gesamten Dokuments vorhanden sein. 
	 * 
	 * @param id
	 */
	public IGroup getGroup(final String id);
	
	/**
	 * Anzahl der Gruppen
	 */
	public int getGroupCount();
	
	/**
	 * Gravity per default.
	 * 
	 * @return
	 */
	public int getGravity();
	
	/**
	 * Gravity per default.
	 * 
	 * @param gravity
	 */
	public void setGravity(final int gravity);
	
	/**
	 * Fügt dem aktuellen Dokument eine OverlayPage für die Orientierung hinzu.
	 * 
	 * @param page
	 * @param orientation
	 */
	public void addOverlayPage(final IPage page, final Orientation orientation);
	
	/**
	 * Anzahl der Documentkapitel.
	 * 
	 * Daten für Kapitel können mittels {@link #getChapter(int)} erhalten werden.
	 * 
	 * @return 0 wenn Keine Kapitel vorhanden sind.
	 * 
	 * @see #getChapter(int)
	 * @see #getChapter(String)
	 */
	public int getChapterCount();
	
	/**
	 * Kapitel zum Index oder null wenn kein gültiger Index.
	 * 
	 * @param index
	 */
	public IChapter getChapter(final int index);
	
	/**
	 * Kapitel anhand einer Id. Liefert null wenn die Id nicht bekannt ist.
	 *  
	 * @param id
	 */
	public IChapter getChapter(final String id);
	
	/**
	 * Registriert einen Selection Listener auf das Dokument.
	 * 
	 * @param listener
	 * 
	 * @return true wenn null oder neu.
	 * 
	 * @see #removeSelectionListener(ISelectionListener)
	 */
	public boolean addSelectionListener(final ISelectionListener listener);
	
	/**
	 * Entfernt einen SelectionListener.
	 * 
	 * @param listener
	 * 
	 * @return true wenn entfernt.
	 * 
	 * @see #addSelectionListener(ISelectionListener)
	 */
	public boolean removeSelectionListener(final ISelectionListener listener);
	
	
	/**
	 * Im Document sind Anderungen an der Selektion enthalten.
	 *
	 * @see IDocument#addSelectionListener(de.evlator.engine.document.IDocument.ISelectionListener)
	 */
	public static interface ISelectionListener {

		/**
		 * Im Document sind Anderungen an der Selektion enthalten.
		 *
		 * @param document
		 * @param group
		 * @param logicalPage
		 * @param page
		 * @param searchedIn Liefert true wenn das Ziel via Taskregister durchsucht wurde.
		 */
		public void onSelectionChanged(final IDocument document, final IGroup group, final ILogicalPage logicalPage, final IPage page, final boolean searchedIn);
	}
}
