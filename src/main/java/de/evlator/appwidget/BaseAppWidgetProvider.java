/*
 * Drives the home-screen widget. For each widget id, onUpdate builds the main layout and wires
 * three things: the footer image to a scroll-to-bottom broadcast, the list to
 * ListWidgetUpdateService as its adapter, and the list items to a start-activity broadcast
 * template that each row fills in with its EXTRA_APPWIDGET_PARAM_ONCLICK index. onReceive handles
 * the scroll broadcast itself and passes every other broadcast on to the superclass. Action
 * strings are prefixed with the package name, so the getters and the is-checks match only when
 * built from the same package.
 */
package de.evlator.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import de.gong.base.R;
import de.evlator.gong.app.AbstractApplication;

public class BaseAppWidgetProvider extends AppWidgetProvider {

    private static final String ACTION_SUFFIX_APP_WIDGET_SCROLL_BOTTOM = ".APP_WIDGET_SCROLL_BOTTOM";

    /**
     * Compares against the package-prefixed action, for example
     * com.example.app.APP_WIDGET_SCROLL_BOTTOM for the package com.example.app; a null action
     * never matches.
     */
    protected static boolean isActionScrollToBottom(@NonNull Context aCxt, @NonNull Intent aIntent) {
        final String action = aIntent.getAction();
        return action != null && action.equals(aCxt.getPackageName() + ACTION_SUFFIX_APP_WIDGET_SCROLL_BOTTOM);
    }

    @UiThread
    protected static String getActionScrollToBottom(@NonNull Context aCxt) {
        return aCxt.getPackageName() + ACTION_SUFFIX_APP_WIDGET_SCROLL_BOTTOM;
    }

    private static final String ACTION_SUFFIX_APP_WIDGET_START_ACTIVITY = ".APP_WIDGET_START_ACTIVITY";

    protected static boolean isActionStartActivity(@NonNull Context aCxt, @NonNull Intent aIntent) {
        final String action = aIntent.getAction();
        return action != null && action.equals(aCxt.getPackageName() + ACTION_SUFFIX_APP_WIDGET_START_ACTIVITY);
    }

    @UiThread
    protected static String getActionStartActivity(@NonNull Context aCxt) {
        return aCxt.getPackageName() + ACTION_SUFFIX_APP_WIDGET_START_ACTIVITY;
    }

    protected static final String EXTRA_APPWIDGET_PARAM_ONCLICK = "evlator.klack.phone.extra_appwidget_onclick";

    /**
     * ListRemoteViewsFactory gives each row paramIdx = position + 1. The row at position 0
     * therefore carries 1, the value of EXTRA_APPWIDGET_TIME_NOW, and that value also selects its
     * highlighted layout.
     */
    protected static int EXTRA_APPWIDGET_TIME_NOW = 1;

    protected static int EXTRA_APPWIDGET_TIME_NEXT = 2;
    protected static int EXTRA_APPWIDGET_TIME_PRIME = 3;
    protected static int EXTRA_APPWIDGET_TIME_LATE = 4;

    protected static int EXTRA_APPWIDGET_TIME_TOMORROW = 5;

    protected static int EXTRA_APPWIDGET_GENRE_MOVIES = 6;
    protected static int EXTRA_APPWIDGET_GENRE_SERIES = 7;
    protected static int EXTRA_APPWIDGET_GENRE_SPORT = 8;
    protected static int EXTRA_APPWIDGET_GENRE_DOCUS = 9;

    protected static int EXTRA_APPWIDGET_STREAM = 10;

    /**
     * Used as the list length when scrolling: with 10 the scroll target is position 9, which is
     * the last row only if the list resource holds 10 items.
     */
    protected static int EXTRA_APPWIDGET_BUTTON_COUNT = 10;


    @UiThread
    @Override
    public void onReceive(@NonNull Context aCxt, @NonNull Intent aIntent) {
        if (aCxt != null && aIntent != null) {
            if (isActionScrollToBottom(aCxt, aIntent)) {
                final Bundle aBundle = aIntent.getExtras();
                if (aBundle != null && aBundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                    // scroll the widget list to its last item
                    final RemoteViews frenchBulletView = new RemoteViews(aCxt.getPackageName(), R.layout.widget_mainlayout);
                    frenchBulletView.setScrollPosition(R.id.widget_list, EXTRA_APPWIDGET_BUTTON_COUNT - 1);

                    final AppWidgetManager aWidgetManager = AppWidgetManager.getInstance(aCxt);
                    // partiallyUpdateAppWidget applies only the scroll and keeps the views and
                    // intents that onUpdate set.
                    aWidgetManager.partiallyUpdateAppWidget(aBundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID), frenchBulletView);
                }
            } else {
                // Any other action, the start-activity broadcast included, goes to
                // AppWidgetProvider, which dispatches the standard widget broadcasts such as
                // update and enable.
                super.onReceive(aCxt, aIntent);
            }
        } else {
            super.onReceive(aCxt, aIntent);
        }
    }

    @MainThread
    @Override
    public void onEnabled(@NonNull Context aCxt) {
        super.onEnabled(aCxt);
        // The platform calls this when the first instance of the widget is placed, so the page
        // view is recorded once per enable, not once per widget.
        AbstractApplication.trackPageView(aCxt, "Widget/QuickStart", null, 0);
    }

    @MainThread
    @Override
    public void onUpdate(@NonNull Context aCxt, @NonNull AppWidgetManager appWidgetManager, @NonNull int[] aAppWidgetIds) {
        // update each app widget
        for (final int appWidgetId : aAppWidgetIds) {
            final RemoteViews frenchBulletView = new RemoteViews(aCxt.getPackageName(), R.layout.widget_mainlayout);

            // Set intents:
            // - scroll the list to the bottom when the footer image is clicked
            // - template for clicked items: parameter setup in {@link ListRemoteViewsFactory#getViewAt(int)}
            Intent oIntent = new Intent(getActionScrollToBottom(aCxt), (new Uri.Builder()).scheme(aCxt.getPackageName()).authority("widget").fragment(Integer.toString(appWidgetId)).path(Integer.toString(R.id.widget_footer_image)).build());
            // Restricts the broadcast to this app's own receivers.
            oIntent.setPackage(aCxt.getPackageName());
            oIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The data URI carries the widget id, so each widget gets its own PendingIntent even
            // though all share request code 0; without it, FLAG_UPDATE_CURRENT would overwrite one
            // widget's extras with another's.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(aCxt, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            frenchBulletView.setOnClickPendingIntent(R.id.widget_footer_image, pendingIntent);

            // build adapter for the widget list items
            oIntent = new Intent(aCxt, ListWidgetUpdateService.class);
            oIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Encoding the intent into its own data URI makes the adapter intent differ per widget
            // id, so the system binds a separate factory for each widget instead of reusing one.
            oIntent.setData(Uri.parse(oIntent.toUri(Intent.URI_INTENT_SCHEME)));
            frenchBulletView.setRemoteAdapter(R.id.widget_list, oIntent);

            oIntent = new Intent(getActionStartActivity(aCxt), (new Uri.Builder()).scheme(aCxt.getPackageName()).authority("widget").path(Integer.toString(appWidgetId)).build());
            oIntent.setPackage(aCxt.getPackageName());
            oIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The template must be mutable so that each row's fill-in intent can add its
            // EXTRA_APPWIDGET_PARAM_ONCLICK extra on click.
            final PendingIntent startActivityIntent = PendingIntent.getBroadcast(aCxt, 0, oIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            frenchBulletView.setPendingIntentTemplate(R.id.widget_list, startActivityIntent);

            // update widget
            appWidgetManager.updateAppWidget(appWidgetId, frenchBulletView);
        }
    }


}
