/*
 * Gives the system a new ListRemoteViewsFactory, using the application context, for each adapter
 * binding.
 */
package de.evlator.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ListWidgetUpdateService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
