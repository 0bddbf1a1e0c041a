package de.evlator.engine.widget.helper;

/**
 * Page numbers are absolute engine pages; the return value tells whether the switch happened.
 */
public interface IPager
{
	/**
	 * Zu einer absoluten Enginepage wechseln.
	 *
	 * @param pEnginePage Zielseite
	 * @return True wenn das Paging erfolgeich war, sonst false.
	 */
	boolean doPaging(int pEnginePage);

	/**
	 * Zu einer absoluten Enginepage wechseln.
	 *
	 * @param pEnginePage Zielseite
	 * @param pAnimate Animiertes Paging verwenden, sonst false.
	 * @return True wenn das Paging erfolgeich war, sonst false.
	 */
	boolean doPaging(int pEnginePage, boolean pAnimate);
}
