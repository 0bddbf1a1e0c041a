package de.evlator.engine.widget.helper;

/**
 * Diese Schnittstelle definiert einen Mechanismus für Zoom und
 * andere Skalierungs-Operationen.
 */
public interface IScaleSupport
{
	/**
	 * Liefert die aktuelle horizontale Skalierung des Objektes.
	 *
	 * @return Liefert die Skalierung zurück.
	 *         <code>1.0F</code> entspricht der Originalgröße.
	 */
	float getScaleX();

	/**
	 * Liefert die aktuelle vertikale Skalierung des Objektes.
	 *
	 * @return Liefert die Skalierung zurück.
	 *         <code>1.0F</code> entspricht der Originalgröße.
	 */
	float getScaleY();

	/**
	 * Diese Methode fügt ein ScaleListener in eine Liste von Listeners, die immer dann informiert werden,
	 * wenn eine Änderung in der Skalierung des Objektes stattgefunden hat.
	 * Der Aufruf von <code>addScaleListener</code> mit einem Listener, der bereits Mitglied der Liste ist,
	 * hat keine Wirkung.
	 *
	 * @param pScaleListener Referenz auf einen Listener für Skalerungsänderungen.
	 */
	boolean addScaleListener(IScaleListener pScaleListener);

	/**
	 * Entfernt den angegebenen Listener aus der Liste der Scaling-Listeners.
	 * <br>Wenn sich der Listener nicht zur Liste hinzugefügt wurde,
	 * sollte die Methode unberücksichtigt bleiben.
	 *
	 * @param pScaleListener Zuvor per addScaleListener hinzugefügter Listener.
	 */
	boolean removeScaleListener(IScaleListener pScaleListener);
}
