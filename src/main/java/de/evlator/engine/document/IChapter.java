package de.evlator.engine.document;

/**
 * A chapter groups IGroup instances. Lookups return null rather than throwing for an unknown index
 * or id.
 */
public interface IChapter {

	/**
	 * Die Id für den Kapitel, sofern vorhanden.
	 * 
	 * @return die Id dieses Kapitels.
	 */
	public String getId();
	
	/**
	 * Das Label.
	 * 
	 * @return das Label dieses Kapitels.
	 */
	public String getLabel();
	
	/**
	 * Anzahl der Gruppen für dieses Kapitel. 
	 * 
	 * @return Anzahl
	 * 
	 * @see #getGroup(int)
	 */
	public int getGroupCount();
	
	/**
	 * Liefert die Gruppe mit dem bestimmten Index zurück.
	 * 
	 * @return Instanz einer Gruppe oder null wenn ungültiger Index.
	 * 
	 * @see IGroup#getId()
	 */
	public IGroup getGroup(final int index);
	
	/**
	 * Liefert die Gruppe mit dem bestimmten Id zurück.
	 * 
	 * @param id
	 * 
	 * @return Instanz einer Gruppe oder null wenn ungültige Id.
	 * 
	 * @see IGroup#getId()
	 */
	public IGroup getGroup(final String id);
}
