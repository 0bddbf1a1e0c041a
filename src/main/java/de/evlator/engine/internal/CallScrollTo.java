/*
 * Scrolls a scroll view to an absolute position. create picks the target data object, either by id
 * or as the nearest scroll-view ancestor of the source, and converts x and y with the document's
 * applyDimension. invoke resolves the target again, finds its view and calls jumpScrollTo.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.JSONUtils;

import org.json.JSONObject;

class CallScrollTo extends AbstractCall
{
    static final String TYPE = "scrollTo";

    private static final String JSON_PROP_ID = "id";
    private static final String JSON_PROP_X  = "x";
    private static final String JSON_PROP_Y  = "y";

    private String           aTargetId;
    private AbstractDataObject           aTarget;
    private int              aX;
    private int              aY;

    CallScrollTo(final String pTargetId, final AbstractDataObject pTarget, final int pX, final int pY)
    {
        aTargetId = pTargetId;
        aTarget = pTarget;
        aX = pX;
        aY = pY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean invoke(final AbstractDataObject pSource, final View pView, final EventObject pEvent)
    {
        final AbstractDataObject lTarget = getTarget(pSource, aTarget, aTargetId);

        if (lTarget != null)
        {
            final View lView = lTarget.findView(pView);

            // Only an InternalScrollView can be scrolled; any other view, or none, makes the call
            // return false.
            if (lView != null && lView instanceof InternalScrollView) { return ((InternalScrollView) lView).jumpScrollTo(aX, aY); }
        }

        return false;
    }

    /**
     * Create a new CallScrollTo-instance
     *
     * @param pSource the data object that requested the creation or null
     * @param pJSONArgs arguments JSON object
     * @return the call object or null on error
     */
    public static CallScrollTo create(final AbstractDataObject pSource, final JSONObject pJSONArgs)
    {
        if (pJSONArgs == null) { return null; }

        if (!pJSONArgs.has(JSON_PROP_X) && !pJSONArgs.has(JSON_PROP_Y)) { return null; }

        AbstractDataObject lFinal = pSource;
        String lTargetId = null;

        if (pJSONArgs.has(JSON_PROP_ID))
        {
            lTargetId = JSONUtils.optString(pJSONArgs, JSON_PROP_ID);
            lFinal = pSource.findObject(lTargetId);
            // An id that resolves to a non-scroll-view object is rejected. An id that finds
            // nothing now keeps a null target, which getTarget resolves at invoke time.
            if (lFinal != null && !(lFinal instanceof DataScrollViewObject) || (lFinal == null && lTargetId == null)) { return null; }
        }
        else
        {
            // With no id, walks up aParent from the source until a DataScrollViewObject is found;
            // finding none means no call.
            while (lFinal != null && !(lFinal instanceof DataScrollViewObject))
            {
                lFinal = lFinal.aParent;
            }
            if (lFinal == null) { return null; }
        }

        // Integer.MAX_VALUE marks an absent axis, so a JSON value of exactly Integer.MAX_VALUE
        // also counts as missing. A missing axis skips applyDimension and reaches jumpScrollTo as
        // that marker.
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
