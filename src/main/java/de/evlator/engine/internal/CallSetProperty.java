/*
 * Sets the rotation, alpha, x or y property of a target's view. The static create checks the
 * arguments, picks the subclass from the property name, and then stores the target id and object
 * on the result. Each subclass parses its own value and implements apply, which writes to the
 * Android view, and preApply, which writes to the target data object's fields.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import org.json.JSONObject;

abstract class CallSetProperty extends AbstractCall
{
    static final String        TYPE                   = "setproperty";

    private static final String JSON_PROP_ARGS_PROPERTY = "property";
    protected static final String JSON_PROP_ARGS_TARGET   = "target";
    protected static final String JSON_PROP_ARGS_VALUE    = "value";

    protected String          aTargetId;
    protected AbstractDataObject aTarget;

    static CallSetProperty create(AbstractDataObject pSource, JSONObject pJSONArgs)
    {
        // check if arguments are given
        if (pJSONArgs == null)
        {
            Log.w(CallSetProperty.class, pSource + "\nno args given");
            return null;
        }

        // check if property value is set to a valid string
        final String lProperty = JSONUtils.optString(pJSONArgs, JSON_PROP_ARGS_PROPERTY);

        // A missing or empty property name, or no value key at all, ends creation with null.
        if (lProperty == null || lProperty.length() <= 0 || !pJSONArgs.has(JSON_PROP_ARGS_VALUE)) { return null; }

        // check if we have a target id and if so, check if we find the data object for the target id
        String lTargetId = null;
        AbstractDataObject lTarget = pSource;

        // Without a target key the source is the target. An id that finds no object is still kept,
        // for lookup at invoke time.
        if (pJSONArgs.has(JSON_PROP_ARGS_TARGET))
        {
            lTargetId = JSONUtils.optString(pJSONArgs, JSON_PROP_ARGS_TARGET);
            lTarget = pSource.findObject(lTargetId);
        }

        if (lTargetId != null || lTarget != null) // only if a target is known
        {
            CallSetProperty lResult = null;

            if (CallSetPropertyRotation.PROPERTY.equals(lProperty))
            {
                lResult = CallSetPropertyRotation.create(pSource, pJSONArgs);
            }
            else if (CallSetPropertyAlpha.PROPERTY.equals(lProperty))
            {
                lResult = CallSetPropertyAlpha.create(pSource, pJSONArgs);
            }
            else if (CallSetPropertyX.PROPERTY.equals(lProperty))
            {
                lResult = CallSetPropertyX.create(pSource, pJSONArgs);
            }
            else if (CallSetPropertyY.PROPERTY.equals(lProperty))
            {
                lResult = CallSetPropertyY.create(pSource, pJSONArgs);
            }

            // An unknown property name leaves the result null. The target is set here, after the
            // subclass create, because those create methods never receive it.
            if (lResult != null)
            {
                lResult.aTargetId = lTargetId;
                lResult.aTarget = lTarget;
            }

            return lResult;
        }

        return null;
    }

    CallSetProperty()
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean invoke(AbstractDataObject pSource, View pView, EventObject pEvent)
    {
        AbstractDataObject lTarget = getTarget(pSource, aTarget, aTargetId);
        if (lTarget == null) { Log.e(this, "failed to find target"); return false; }

        View lView = lTarget.findView(pView);
        if (lView == null) { Log.e(this, "failed to find view for " + aTarget); return false; }

        // aTarget is swapped to the resolved target only while apply runs, because the x and y
        // subclasses subtract its aLeft or aTop. Restoring it afterwards keeps the stored target,
        // possibly null, for the next invoke.
        final AbstractDataObject lPrevious = aTarget;
        aTarget = lTarget;
        final boolean lApplied = apply(lView);
        aTarget = lPrevious;
        return lApplied;
    }

    protected abstract boolean apply(View pTarget);

    static class CallSetPropertyRotation extends CallSetProperty
    {
        static final String  PROPERTY = "rotation";

        float aValue;

        static CallSetPropertyRotation create(AbstractDataObject pSource, JSONObject pJSONArgs)
        {
            final CallSetProperty.CallSetPropertyRotation lResult = new CallSetProperty.CallSetPropertyRotation();
            // optDouble gives NaN for a missing or non-numeric value, and that NaN is passed on to
            // setRotation.
            lResult.aValue = (float) pJSONArgs.optDouble(JSON_PROP_ARGS_VALUE);

            return lResult;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean apply(View pTarget)
        {
            pTarget.setRotation(aValue);
            return true;
        }

        /**
         * Unlike apply, writes the value to the data object instead of the view.
         */
        @Override
        protected boolean preApply()
        {
            aTarget.aRotation = aValue;
            return true;
        }
    }

    static class CallSetPropertyAlpha extends CallSetProperty
    {
        static final String  PROPERTY = "alpha";

        float aValue;

        static CallSetPropertyAlpha create(AbstractDataObject pSource, JSONObject pJSONArgs)
        {
            final CallSetProperty.CallSetPropertyAlpha lResult = new CallSetProperty.CallSetPropertyAlpha();
            // Clamps the value to the range 0 to 1: 1.5 becomes 1 and -0.2 becomes 0. NaN passes
            // through Math.max and Math.min unchanged.
            lResult.aValue = (float)Math.min(1., Math.max(0., pJSONArgs.optDouble(JSON_PROP_ARGS_VALUE)));

            return lResult;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean apply(View pTarget)
        {
            pTarget.setAlpha(aValue);
            return true;
        }

        @Override
        protected boolean preApply()
        {
            aTarget.aAlpha = aValue;
            return true;
        }
    }

    static class CallSetPropertyX extends CallSetProperty
    {
        static final String  PROPERTY = "x";

        int aValue;

        static CallSetPropertyX create(AbstractDataObject pSource, JSONObject pJSONArgs)
        {
            final CallSetPropertyX lResult = new CallSetPropertyX();
            // The value is read as an integer, 0 when missing, and converted by the document's
            // applyDimension.
            lResult.aValue = pSource.getDocument().applyDimension(pJSONArgs.optInt(JSON_PROP_ARGS_VALUE));

            return lResult;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean apply(View pTarget)
        {
            // Translation is relative to the layout position, so the view moves by the distance
            // from aLeft to the target x. With aLeft 100 and value 150, the translation is 50.
            pTarget.setTranslationX(aValue - aTarget.aLeft);

            return true;
        }

        @Override
        protected boolean preApply()
        {
            // Shifts the right edge by the same offset before aLeft is overwritten, so the width
            // is kept. aLeft 100, aRight 300 and value 150 give aRight 350 and aLeft 150.
            aTarget.aRight += aValue - aTarget.aLeft;
            aTarget.aLeft = aValue;
            return true;

        }
    }

    static class CallSetPropertyY extends CallSetProperty
    {
        static final String  PROPERTY = "y";

        int aValue;

        static CallSetPropertyY create(AbstractDataObject pSource, JSONObject pJSONArgs)
        {
            final CallSetPropertyY lResult = new CallSetPropertyY();
            lResult.aValue = pSource.getDocument().applyDimension(pJSONArgs.optInt(JSON_PROP_ARGS_VALUE));

            return lResult;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean apply(View pTarget)
        {
            // Same rule as x, using aTop: aTop 40 and value 10 give a translation of -30.
            pTarget.setTranslationY(aValue - aTarget.aTop);

            return true;
        }

        @Override
        protected boolean preApply()
        {
            // aBottom is shifted before aTop changes, so the height stays the same.
            aTarget.aBottom += aValue - aTarget.aTop;
            aTarget.aTop = aValue;
            return true;
        }
    }
}
