/*
 * Switches to a page. A page in the current document is set directly; a page in another document
 * is handed to the engine client. create resolves the arguments once: a local page id becomes a
 * Page object, while a foreign document id stays as plain ids. invoke then takes one of three
 * paths, depending on which fields are set.
 */
package de.evlator.engine.internal;

import android.text.TextUtils;
import android.view.View;

import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

class CallPage extends AbstractCall
{
    static final String   TYPE                 = "page";

    private static final String JSON_PROP_DOCUMENT_ID = "articleId";
    private static final String JSON_PROP_ID          = "id";
    private static final String JSON_PROP_PAGEID      = "pageid";

    private String        aDocumentId;
    private String        aPageId;
    /**
     * Set only when the target page was found in the source's own document; in that case both id
     * fields are null.
     */
    private final Page    aPage;
    /**
     * True when the target is the page that holds the source, so setCurrentPage is asked to reload
     * it.
     */
    private final boolean aReload;

    CallPage(String pDocumentId, String pPageId, Page pPage, boolean pReload)
    {
        aDocumentId = pDocumentId;
        aPageId = pPageId;
        aPage = pPage;
        aReload = pReload;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean invoke(final AbstractDataObject pSource, final View pView, final EventObject pEvent)
    {
        if (aPage != null) { return pSource.getDocument().setCurrentPage(aPage, aReload); }

        // Reached when articleId named the source's own document and no page id was given. It goes
        // to the first page of the first group that has one, reloading that page if it is already
        // current.
        if (aDocumentId == null && aPageId == null)
        {
            final Document lDocument = pSource.getDocument();
            final int lGroupCount = lDocument.getGroupCount();
            Page lPage;

            for (int lGroupIdx = 0; lGroupIdx < lGroupCount; lGroupIdx++)
            {
                lPage = lDocument.getGroup(lGroupIdx).getPage(0);

                if (lPage != null) { return lDocument.setCurrentPage(lPage, lDocument.getCurrentPage() == lPage); }
            }

            return false;
        }

        // A target in another document is left to the engine client; without a client the call
        // returns false.
        final AbstractEngineView lView = AbstractEngineView.findEngineView(pView);

        if (lView != null)
        {
            final IEngineClient lClient;

            if ((lClient = lView.getEngineClient()) != null) { return lClient
                    .onGotoDocument(lView, pSource.getPage(), aDocumentId, aPageId) != IEngineClient.ReturnType.CONTINUE; }
        }

        return false;
    }

    /**
     * Create a new CallPage-instance
     *
     * @param pSource the data object that requested the creation or null
     * @param pJSONArgs arguments JSON object
     * @return the call object or null on error
     */
    public static CallPage create(AbstractDataObject pSource, JSONObject pJSONArgs)
    {
        if (pJSONArgs == null) { return null; }

        // id and pageid are both read as the page id; giving both is rejected instead of picking
        // one.
        if (pJSONArgs.has(JSON_PROP_ID) && pJSONArgs.has(JSON_PROP_PAGEID))
        {
            Log.e(CallPage.class, pSource + "\nid and pageid are present. only one allowed.");
            return null;
        }

        final String lPageId = pJSONArgs.has(JSON_PROP_ID)
                ? JSONUtils.optString(pJSONArgs, JSON_PROP_ID)
                        : (pJSONArgs.has(JSON_PROP_PAGEID) ? JSONUtils.optString(pJSONArgs, JSON_PROP_PAGEID) : null);
        final String lDocumentId = JSONUtils.optString(pJSONArgs, JSON_PROP_DOCUMENT_ID);

        if (lPageId == null && lDocumentId == null)
        {
            Log.e(CallPage.class, pSource + "\nno target argument given");
            return null;
        }

        String lFinalDocumentId = lDocumentId;
        String lFinalPageId = lPageId;
        Page lFinalPage = null;

        if (lFinalDocumentId != null)
        {
            // A document id naming the source's own document is dropped, so the target is treated
            // as a local page.
            if (TextUtils.equals(lFinalDocumentId, pSource.getDocument().aDocumentId)) // clean up - no need to search anything
            {
                lFinalDocumentId = null;
            }
        }

        // Local page ids are resolved here, so an unknown page fails at creation, not at invoke.
        // Example: articleId equal to the current document plus pageid p2 ends with aPage set to
        // p2 and both ids null.
        if (lFinalDocumentId == null && lFinalPageId != null) // check if we have the target page in the same document.
        {
            // it is a page reference in current document. Check if it is accessible.
            lFinalPage = pSource.getDocument().lookupPage(lFinalPageId);

            if (lFinalPage == null)
            {
                Log.w(CallPage.class, pSource + "\nfailed to lookup page (" + lFinalPageId + ")");
                return null;
            }

            // we do not need the plain id, we have 'lFinalPage'.
            lFinalPageId = null;
        }

        return new CallPage(lFinalDocumentId, lFinalPageId, lFinalPage, lFinalPage == pSource.getPage());
    }
}
