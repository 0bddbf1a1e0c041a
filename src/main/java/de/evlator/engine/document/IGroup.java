package de.evlator.engine.document;

/**
 * A group of pages that belongs to one document. Pages are reachable per orientation or across all
 * of them, and also through logical pages.
 */
public interface IGroup {
	/**
	 * Liefert das Document der Gruppe.
	 */
	public IDocument getDocument();
	
	/**
	 * Die Id dieser Group.
	 * 
	 * @return
	 * 
	 * @see IDocument#getGroup(String)
	 * @see IChapter#getGroup(int)
	 */
	public int getId();
	
	/**
	 * Display label of the group. Unlike getId() it is a String.
	 */
	public String getLabel();
	
	/**
	 * Anzahl der Seiten.
	 */
	public int getPageCount();
	
	/**
	 * Anzahl der Seiten 
	 * 
	 * @param orientation
	 * @return
	 */
	public int getPageCount(final Orientation orientation);
	
	/** 
	 * Liefert die Seite mit dem gesuchten Index.
	 * 
	 * @param index
	 * 
	 * @return null bei ungültigem Index.
	 * 
	 * @see Orientation
	 */
	public IPage getPage(final int index);
	
	/**
	 * Liefert die Seite mit dem gesuchten Index.
	 * 
	 * @param orientation
	 * @param index Index dieser Seite innerhalb der Gruppe und Orientation.
	 * 
	 * @return null bei ungültigem Index.
	 * 
	 * @see #getPageCount(Orientation)
	 */
	public IPage getPage(final Orientation orientation, final int index);
	
	/**
	 * Das Pendant zu #getPage(Orientation, int).
	 * 
	 * @param page
	 * 
	 * @return Index für diese Page
	 * 
	 * @see #getPageIndex(Orientation, IPage)
	 */
	public int getPageIndex(final IPage page);
	
	/**
	 * Das Pendant zu #getPage(Orientation, int).
	 * 
	 * @param orientation
	 * @param page
	 * 
	 * @return Index für diese Page
	 * 
	 * @see Orientation
	 * @see #getPageIndex(IPage)
	 */
	public int getPageIndex(final Orientation orientation, final IPage page);
	
	/**
	 * Liefert die Seite mit dem ID.
	 * 
	 * @param id
	 * 
	 * @return null bei ungültiger ID.
	 */
	public IPage getPage(final String id);
	
	/**
	 * Liefert die Seite mit der ID für die Orientation.
	 * 
	 * @param orientation
	 * @param id
	 * 
	 * @return null bei nicht vorhandener ID.
	 */
	public IPage getPage(final Orientation orientation, final String id);
	
	/**
	 * Anzahl der logischen Seiten.
	 */
	public int getLogicalPageCount();
	
	/** 
	 * Liefert die logische Seite mit dem gesuchten Index.
	 * 
	 * @param index
	 * 
	 * @return null bei ungültigem Index.
	 * 
	 * @see Orientation
	 */
	public ILogicalPage getLogicalPage(final int index);
	
	/** 
	 * Liefert die logische Seite mit der ID.
	 * 
	 * @param id
	 * 
	 * @return null bei ungültiger ID.
	 * 
	 * @see Orientation
	 */
	public ILogicalPage getLogicalPage(final String id);
	
	/**
	 * Finds the logical page that holds the given page.
	 */
	public ILogicalPage getLogicalPage(final IPage page);
	/**
	 * Same lookup, but restricted to the given orientation.
	 */
	public ILogicalPage getLogicalPage(final Orientation orientation, final IPage page);
}
