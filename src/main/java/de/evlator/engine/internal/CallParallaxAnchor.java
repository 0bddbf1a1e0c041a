/*
 * Turns parallax anchor arguments into a CallScrollTo aimed at a parallax object, so running it
 * jumps that object's view to the given position. The class has a private constructor and serves
 * only its static create.
 */
package de.evlator.engine.internal;

import de.evlator.engine.helper.JSONUtils;

import org.json.JSONObject;

class CallParallaxAnchor
{
    static final String        TYPE     = "parallaxanchor";

    private static final String JSON_PROP_ID = "parallaxid";
    private static final String JSON_PROP_X = "xpos";
    private static final String JSON_PROP_Y = "ypos";

    private CallParallaxAnchor()
    {
        super();
    }

    /**
     * Create a new CallScrollTo-instance
     *
     * @param pSource the data object that requested the creation or null
     * @param pJSONArgs arguments JSON object
     * @return the call object or null on error
     */
    public static CallScrollTo create(AbstractDataObject pSource, JSONObject pJSONArgs)
    {
        if (pJSONArgs == null) { return null; }

        if (!pJSONArgs.has(JSON_PROP_X) && !pJSONArgs.has(JSON_PROP_Y)) { return null; }

        AbstractDataObject lFinal = pSource;
        String lTargetId = null;

        if (pJSONArgs.has(JSON_PROP_ID))
        {
            lTargetId = JSONUtils.optString(pJSONArgs, JSON_PROP_ID);
            lFinal = pSource.findObject(lTargetId);
            // An id naming a non-parallax object is rejected. An id that finds nothing now is kept
            // with a null target, to be resolved when the call is invoked.
            if (lFinal != null && !(lFinal instanceof DataParallaxObject) || (lFinal == null && lTargetId == null)) { return null; }
        }
        else
        {
            // Without an id, the source itself or its nearest parallax ancestor becomes the
            // target; finding none means no call.
            while (lFinal != null && !(lFinal instanceof DataParallaxObject))
            {
                lFinal = lFinal.aParent;
            }
            if (lFinal == null) { return null; }
        }

        // Integer.MAX_VALUE marks a missing axis. Present values are converted by the document's
        // applyDimension; a missing axis keeps the marker.
        int lX = pJSONArgs.optInt(JSON_PROP_X, Integer.MAX_VALUE);
        int lY = pJSONArgs.optInt(JSON_PROP_Y, Integer.MAX_VALUE);

        if (lX == Integer.MAX_VALUE && lY == Integer.MAX_VALUE) { return null; }

        if (lX != Integer.MAX_VALUE)
        {
            lX = (lFinal != null ? lFinal : pSource).getDocument().applyDimension(lX);
        }

        if (lY != Integer.MAX_VALUE)
        {
            lY = (lFinal != null ? lFinal : pSource).getDocument().applyDimension(lY);
        }

        return new CallScrollTo(lTargetId, lFinal, lX, lY);
    }
}
