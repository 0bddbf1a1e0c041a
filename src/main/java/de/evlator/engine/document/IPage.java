package de.evlator.engine.document;

import java.io.File;

/**
 * A single physical page. It has a label, tags, preview files and cached page data under a base
 * path.
 */
public interface IPage {
	/**
	 * Leeres Array.
	 */
	final static IPage[] EMPTY = {};
	
	/**
	 * Liefer das Document dieses Page.
	 * 
	 * @return
	 */
	public IDocument getDocument();
	
	/**
	 * Das aktuelle Label.
	 * 
	 * @return
	 */
	public String getLabel();

	/**
	 * Liefere eine Id für die Seite.
	 * 
	 * @return
	 */
	public String getId();

	/**
	 * Liefert die Tags aus den Seiten zurück.
	 * 
	 * @return
	 */
	public String getTags();

	/**
	 * Liefere das Preview.
	 * 
	 * @return
	 */
	public File getPreview();
	
	/**
	 * Liefere das Thumbnail.
	 * 
	 * @return
	 * 
	 * @see #getPreview()
	 */
	public File getThumbnail();
	
	/**
	 * Page enthält einen bestimmten Text.
	 * 
	 * @param text
	 * 
	 * @return true wenn der Text gefunden wurde.
	 */
	public boolean containsText(final String text);

	/**
	 * Fragen ob die PageData vorhanden sind.
	 * 
	 * @return false wenn keine PageData, z.B. das erste Mal.
	 */
	public boolean isPageDataLoaded();
	
	/**
	 * Set the basePath to store our meta data cache.
	 * 
	 * @param basePath
	 * @throws IllegalStateException bei schon geladenen Page Daten.
	 */
	public void setBasePath(final File basePath);
	
	/**
	 * Returns the basePath.
	 * 
	 * @return
	 */
	public File getBasePath();
}
