/*
 * Runs the string from the script argument in the JavaScript runtime of the event's engine view.
 * create returns null when no script string is present.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.JSONUtils;

import org.json.JSONObject;

class CallScript extends AbstractCall
{
    static final String        TYPE = "script";

    private String aScript;

    CallScript(String pScript)
    {
        aScript = pScript;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean invoke(AbstractDataObject pSource, View pView, EventObject pEvent)
    {
        final AbstractEngineView lEngineView;

        // Without an engine view the script is not run and the call returns false.
        if ((lEngineView = pEvent.getEngineView()) != null)
        {
            lEngineView.getJavaScriptRuntime().runScript(aScript);
            return true;
        }

        return false;
    }

    public static AbstractCall create(AbstractDataObject pSource, JSONObject pJSONArgs)
    {
        if (pJSONArgs != null)
        {
            final String lScript = JSONUtils.optString(pJSONArgs, "script");

            if (lScript != null)
            {
                return new CallScript(lScript);
            }
        }

        return null;
    }
}
