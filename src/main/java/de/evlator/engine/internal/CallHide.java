package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hides one data object, given either as a resolved object or as an id that is looked up again on
 * each invoke.
 */
class CallHide extends CallToggleVisibility
{
    static final String TYPE                  = "hide";

    /**
     * Create a new CallHide-instance
     *
     * @param pTarget the data object that should be hidden or null, if pTargetId is not null
     */
    CallHide(final String pTargetId, final AbstractDataObject pTarget)
    {
        super(pTargetId, pTarget);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean invoke(final AbstractDataObject pSource, final View pView, final EventObject pEvent)
    {
        // getTarget receives both the stored object and the id, so a target that could not be
        // found at creation time can still be resolved when the call runs.
        final AbstractDataObject lTarget = getTarget(pSource, aTarget, aTargetId);
        return hide(lTarget, pView, pEvent);
    }

    /**
     * Create a new CallHide-instance
     *
     * @param pSource the data object that requested the creation or null
     * @param pJSONArgs arguments JSON object
     * @return the call object or null on error
     */
    public static CallHide create(final AbstractDataObject pSource, final JSONObject pJSONArgs)
    {
        // without an id the source itself is the target
        String lTargetId = null;
        AbstractDataObject lTarget = pSource;

        // pSource is dereferenced only when an id is given; without one a null source gives a null
        // target and creation fails below.
        if (pJSONArgs != null && pJSONArgs.has("id"))
        {
            lTargetId = JSONUtils.optString(pJSONArgs, "id");
            lTarget = pSource.findObject(lTargetId);
        }

        // Fails only when there is neither an id nor a resolved object; an id whose object is not
        // found yet is still accepted.
        if (lTargetId == null && lTarget == null) { return null; }

        return new CallHide(lTargetId, lTarget);
    }

    /**
     * Create a valid script object for this call
     * @return the newly created JSONObject or null on error
     */
    public static JSONObject newJSONObject()
    {
        final JSONObject lResult;

        try
        {
            // put can only throw here for a null key or an invalid number, so the catch path is
            // not expected to run.
            lResult = new JSONObject();
            lResult.put("call", TYPE);
        } catch (JSONException e)
        {
            Log.e(CallHide.class, e);
            return null;
        }

        return lResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "call: hide, target: " + aTarget;
    }
}
