/*
 * Default resource client for subclasses: missing page data answers ABORT, unlike the CONTINUE
 * defaults of EngineClientAdapter, and no custom element view is built.
 */
package de.evlator.engine.helper;

import de.evlator.engine.document.IDocument;
import de.evlator.engine.document.IPage;
import de.evlator.engine.internal.AbstractEngineView;
import de.evlator.engine.internal.DataCustomObject;
import de.evlator.engine.internal.InternalContainerView;

import org.json.JSONObject;

public abstract class EngineResourceClient implements IEngineResourceClient {

    @Override
    public IEngineClient.ReturnType onPageDataIsMissing(IDocument document, IPage currentPage) {
        return IEngineClient.ReturnType.ABORT;
    }

    /**
     * Nothing is added to the container, so custom elements stay empty unless this is overridden.
     */
    @Override
    public void createCustomElementView(AbstractEngineView view, InternalContainerView container, DataCustomObject config, String type, JSONObject data) {
        // NOP
    }

}
