package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.JSONUtils;

import org.json.JSONObject;

/**
 * Shows one data object, given as an object or as an id resolved when the call runs.
 */
class CallShow extends CallToggleVisibility
{
    static final String                TYPE = "show";

    /**
     * Create a new CallShow-instance
     *
     * @param pTarget the data object that should be shown or null, if pTargetId is not null
     */
    CallShow(final String pTargetId, final AbstractDataObject pTarget)
    {
        super(pTargetId, pTarget);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean invoke(final AbstractDataObject pSource, final View pView, final EventObject pEvent)
    {
        final AbstractDataObject lTarget = getTarget(pSource, aTarget, aTargetId);
        return show(lTarget, pView, pEvent);
    }

    /**
     * Create a new CallShow-instance
     *
     * @param pSource the data object that requested the creation or null
     * @param pJSONArgs arguments JSON object
     * @return the call object or null on error
     */
    public static CallShow create(final AbstractDataObject pSource, final JSONObject pJSONArgs)
    {
        // Unlike hide, show requires an explicit id and never defaults to the source.
        if (pJSONArgs == null || !pJSONArgs.has("id")) { return null; }

        final String lTargetId = JSONUtils.optString(pJSONArgs, "id");
        final AbstractDataObject lTarget = pSource.findObject(lTargetId);

        // the target must not be an ancestor of the source
        if (lTarget != null && lTarget != pSource)
        {
            AbstractDataObject lParent = pSource;

            // The loop walks up from the source itself; a target that is the source or one of its
            // ancestors rejects the call, so nothing can show its own container.
            do
            {
                if (lParent == lTarget) { return null; }
                lParent = lParent.aParent;
            } while (lParent != null);
        }

        // An id that is not resolved yet is still accepted for lookup at invoke time.
        if (lTargetId == null && lTarget == null) { return null; }

        return new CallShow(lTargetId, lTarget);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "call: show, target: " + aTarget;
    }
}
