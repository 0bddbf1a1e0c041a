package de.evlator.engine.document;

/**
 * A logical page bundles physical pages, usually one per orientation, under one id within a group.
 */
public interface ILogicalPage {

	/**
	 * Anzahl der Seiten.
	 */
	public abstract int getPageCount();

	/**
	 * Anzahl der Seiten für diese Orientation.
	 * 
	 * @param orientation
	 */
	public abstract int getPageCount(final Orientation orientation);

	/** 
	 * Liefert die Seite mit dem gesuchten Index.
	 * 
	 * @param index
	 * 
	 * @return null bei ungültigem Index.
	 * 
	 * @see Orientation
	 */
	public abstract IPage getPage(final int index);

	/** 
	 * Liefert die Seite mit dem gesuchten Index.
	 * 
	 * @param orientation
	 * @param index
	 * 
	 * @return null bei ungültigem Index.
	 * 
	 * @see Orientation
	 */
	public abstract IPage getPage(final Orientation orientation, final int index);

	/**
	 * Liefert die Seite mit der ID.
	 * 
	 * @param id
	 * 
	 * @return die Seite mit dieser ID
	 * 
	 * @see #getPage(Orientation, String)
	 */
	public abstract IPage getPage(final String id);

	/**
	 * Liefert die Seite mit der ID für die Orientation.
	 * 
	 * @param orientation
	 * @param id
	 * 
	 * @return die Seite mit dieser ID
	 * 
	 * @see #getPage(String)
	 * @see Orientation
	 */
	public abstract IPage getPage(final Orientation orientation, final String id);

	/**
	 * Das Pendant zu #getPage(int).
	 * 
	 * @param page
	 * 
	 * @return Index für diese Page
	 * 
	 * @see #getPage(String)
	 * @see #getPageIndex(Orientation, IPage)
	 */
	public abstract int getPageIndex(final IPage page);

	/**
	 * Das Pendant zu #getPage(Orientation, int).
	 * 
	 * @param orientation
	 * @param page
	 * 
	 * @return Index für diese Page
	 * 
	 * @see #getPageIndex(IPage)
	 * @see #getPage(String)
	 */
	public abstract int getPageIndex(final Orientation orientation, final IPage page);

	/**
	 * The Id.
	 * 
	 * @return Id für dieses Page.
	 * 
	 * @see #getGroup() 
	 * @see IGroup#getLogicalPage(String)
	 */
	public abstract String getId();

	/**
	 * Liefere die Gruppe.
	 * 
	 * @return Group, zu welchem diese LogicalPage gehört.
	 * 
	 * @see #getId()
	 */
	public abstract IGroup getGroup();

}
