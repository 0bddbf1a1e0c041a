/*
 * Static helper that writes a tag and message to the Android debug log, logging a null message as
 * an empty string.
 */
package com.taboola.android.utils;

import android.util.Log;

/**
 * Debug logging of the recommendation SDK classes.
 */
public final class TBLLogger {

    private TBLLogger() {
    }

    public static void d(final String tag, final String message) {
        Log.d(tag, message == null ? "" : message);
    }
}
