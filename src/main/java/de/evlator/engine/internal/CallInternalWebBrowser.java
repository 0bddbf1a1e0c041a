/*
 * Opens a URL taken from the script arguments. The engine client is offered the URL first; if it
 * does not take it, an ACTION_VIEW intent is started. create requires a non-empty url argument.
 * invoke gets its context from the event's engine view, or from the passed view when there is no
 * engine view.
 */
package de.evlator.engine.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import de.evlator.engine.helper.IEngineClient;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

class CallInternalWebBrowser extends AbstractCall
{
    static final String         TYPE = "internalwebbrowser";
    private static final String JSON_PROP_URL = "url";

    private final String        aUrl;

    CallInternalWebBrowser(final String pUrl)
    {
        aUrl = pUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean invoke(final AbstractDataObject pSource, final View pView, final EventObject pEvent)
    {
        final Context lContext;
        final AbstractEngineView lView = pEvent.getEngineView();

        if (lView != null)
        {
            final IEngineClient lClient;

            if ((lClient = lView.getEngineClient()) != null)
            {
                // Any client answer other than CONTINUE counts as handled, so no intent is started
                // and the call reports success.
                if (lClient.onInternalWebBrowser(lView, pSource.getPage(), aUrl, false) != IEngineClient.ReturnType.CONTINUE)
                {
                    return true;
                }
            }

            lContext = lView.getContext();
        } else
        {
            Log.w(this, "failed to lookup engine view");

            // With neither an engine view nor a plain view there is no context to start the
            // activity from.
            if (pView == null)
            {
                return false;
            }

            lContext = pView.getContext();
        }

        if (lContext != null)
        {
            try
            {
                final Uri lAddress = Uri.parse(aUrl);

                final Intent lWebIntent = new Intent(Intent.ACTION_VIEW, lAddress);
                lContext.startActivity(lWebIntent);
                return true;
            } catch (final ActivityNotFoundException e)
            {
                Log.e(this, e);
            }
        }

        return false;
    }

    /**
     * Create a new CallInternalWebBrowser-instance
     *
     * @param pSource the data object that requested the creation or null
     * @param pJSONArgs arguments JSON object
     * @return the call object or null on error
     */
    public static CallInternalWebBrowser create(AbstractDataObject pSource, JSONObject pJSONArgs)
    {
        if (pJSONArgs == null) { return null; }

        final String lUrl = JSONUtils.optString(pJSONArgs, JSON_PROP_URL);
        // A missing or empty url gives null, so the call is never built without an address.
        return lUrl != null && lUrl.length() > 0 ? new CallInternalWebBrowser(lUrl) : null;
    }
}
