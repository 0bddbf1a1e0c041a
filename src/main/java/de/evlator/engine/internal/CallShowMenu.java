/*
 * Shows the menu page using the shared show routine of the menu toggle base class. create ignores
 * its arguments and returns the one shared instance, so the call holds no per-use state.
 */
package de.evlator.engine.internal;

import android.view.View;

import de.evlator.engine.util.Log;

import org.json.JSONObject;

class CallShowMenu extends CallToggleMenuVisibility
{
    static final String        TYPE   = "showmenu";
    public static CallShowMenu instance = new CallShowMenu();

    @Override
    boolean invoke(AbstractDataObject pSource, View pView, EventObject pEvent)
    {
        final AbstractEngineView lEngineView = pEvent.getEngineView();

        // When the event has no engine view, no menu can be found, so the call logs and returns
        // false.
        if (lEngineView != null) { return show(pSource, lEngineView, pEvent); }

        Log.e(this, "failed to find engine view");
        return false;
    }

    public static CallShowMenu create(AbstractDataObject pSource, JSONObject pJSONArgs)
    {
        return instance;
    }
}
