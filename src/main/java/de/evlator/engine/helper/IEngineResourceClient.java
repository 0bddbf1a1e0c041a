package de.evlator.engine.helper;

import de.evlator.engine.document.IDocument;
import de.evlator.engine.document.IPage;
import de.evlator.engine.internal.AbstractEngineView;
import de.evlator.engine.internal.DataCustomObject;
import de.evlator.engine.internal.InternalContainerView;

import org.json.JSONObject;

/**
 * Für spezielle Interaktion mit der Ressource kann leicht mit Unterklasse des
 * {@link IEngineResourceClient} realisiert werden.
 */
public interface IEngineResourceClient {

    /**
     * Wird aufgerufen, wenn die Daten einer Page fehlen.
     *
     * @param document    Das {@link IDocument Dokument}, in dem die Anfrage verwendet
     *                    wurde.
     * @param currentPage Die {@link IPage Page}, für die die Anforderung getriggert wurde.
     * @return {@link IEngineClient ReturnType.CONTINUE}, wenn der Ressource-String korrekte
     * bearbeitet wurde,
     * oder {@link IEngineClient
     * ReturnType.SKIP}, falls
     * diesen Schritt übersprungen werden soll.
     */
    public IEngineClient.ReturnType onPageDataIsMissing(IDocument document, IPage currentPage);

    /**
     * Builds the view for a custom element of the given tag from its configuration and raw JSON,
     * adding it to the container.
     */
    public void createCustomElementView(AbstractEngineView engineView, InternalContainerView container, DataCustomObject customConfig, String tag, JSONObject raw);

}
