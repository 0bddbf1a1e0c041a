/*
 * Shows or hides the document's menu page view, choosing by the engine view's isMenuVisible. The
 * static show and hide find the menu page's data object and look up its view in the engine view.
 * The engine client can then veto or take over the change before the view's visibility is set. The
 * show-menu and hide-menu calls reuse these two methods.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

class CallToggleMenuVisibility extends AbstractCall
{
    static final String TYPE = "togglemenuvisibility";
    public static CallToggleMenuVisibility instance = new CallToggleMenuVisibility();

    @Override
    boolean invoke(AbstractDataObject pSource, View pView, EventObject pEvent)
    {
        final AbstractEngineView lEngineView = pEvent.getEngineView();

        if (lEngineView == null)
        {
            Log.e(this, "failed to find engine view");
            return false;
        }

        if (lEngineView.isMenuVisible())
        {
            return hide(pSource, lEngineView, pEvent);
        } else
        {
            return show(pSource, lEngineView, pEvent);
        }
    }

    protected static boolean show(AbstractDataObject pSource, AbstractEngineView lEngineView, EventObject pEvent)
    {
        final Page lMenuPage = lEngineView.aDocument.getMenuPage();

        if (lMenuPage != null)
        {
            final AbstractDataObject lMenuPageData = lMenuPage.getPageData();

            if (lMenuPageData != null)
            {
                final View lMenuPageView = lEngineView.findViewByObject(lMenuPageData);

                if (lMenuPageView != null)
                {
                    // Only a view that is not visible yet is changed; an already visible menu
                    // makes show return false.
                    if (lMenuPageView.getVisibility() != View.VISIBLE)
                    {
                        final IEngineClient lClient;
                        IEngineClient.ReturnType lResult;

                        if ((lClient = lEngineView.getEngineClient()) != null)
                        {
                            // A null source passes a null page to the client.
                            lResult = lClient.onShowMenuCommand(lEngineView, pSource != null ? pSource.getPage() : null, lMenuPageView);

                            // A null or ABORT answer from the client cancels the change and
                            // reports failure.
                            if (lResult == null || lResult == IEngineClient.ReturnType.ABORT) { return false; }

                            // SKIP counts as success but leaves the visibility to the client; any
                            // other answer falls through to the default change.
                            if (lResult == IEngineClient.ReturnType.SKIP) { return true; }
                        }

                        lMenuPageView.setVisibility(View.VISIBLE);
                        return true;
                    }
                }
            }

        }

        return false;
    }

    protected static boolean hide(AbstractDataObject pSource, AbstractEngineView lEngineView, EventObject pEvent)
    {
        final Page lMenuPage = lEngineView.aDocument.getMenuPage();

        // Unlike show, hide also requires the menu page data to be loaded, so an unloaded menu
        // makes hide return false.
        if (lMenuPage != null && lMenuPage.isPageDataLoaded())
        {
            final AbstractDataObject lMenuPageData = lMenuPage.getPageData();

            if (lMenuPageData != null)
            {
                final View lMenuPageView = lEngineView.findViewByObject(lMenuPageData);

                if (lMenuPageView != null)
                {
                    if (lMenuPageView.getVisibility() == View.VISIBLE)
                    {
                        final IEngineClient lClient;
                        IEngineClient.ReturnType lResult;

                        if ((lClient = lEngineView.getEngineClient()) != null)
                        {
                            lResult = lClient.onHideMenuCommand(lEngineView, pSource != null ? pSource.getPage() : null, lMenuPageView);

                            if (lResult == null || lResult == IEngineClient.ReturnType.ABORT) { return false; }

                            if (lResult == IEngineClient.ReturnType.SKIP) { return true; }
                        }

                        // GONE, not INVISIBLE, so the hidden menu takes no layout space.
                        lMenuPageView.setVisibility(View.GONE);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static CallToggleMenuVisibility create(AbstractDataObject pSource, JSONObject pJSONArgs)
    {
        // Arguments are ignored and the one shared instance is returned, as for the show-menu and
        // hide-menu calls.
        return instance;
    }
}
