package de.evlator.engine.widget.helper;

/**
 * Mit dieser Schnittstelle wird der Mechnismus für Skalierungsaktivitäten
 * für Gesten, Fenstermanagement und programmatische Aktivitäten (siehe IScaleSupport)
 * realisiert.
 */
public interface IScaleListener
{
	/**
	 * Callback-Methode für Scalierungs-Informationen.
	 *
	 * @param pScaleX Horizontale Skalierung, <code>1.0</code> für Originalgröße.
	 * @param pScaleY Vertikale Skalierung, <code>1.0</code> für Originalgröße.
	 */
	void onScaleChanged(float pScaleX, float pScaleY);
}
