/*
 * Wraps android.util.Log with level filtering and tag handling. Each level method funnels into one
 * println that drops the message unless its level is at least LOGLEVEL_MINIMUM and, outside debug
 * mode, at least WARN. Surviving messages, with any throwable's stack trace appended, are split
 * into lines and written by a synchronized helper that prefixes each line with the current thread
 * id and brackets multi-line output with marker lines. The tag may be a String, a Class (its
 * simple name) or any other object (its class's simple name). The wtf methods skip this filtering
 * and call android.util.Log.wtf directly.
 */
package de.evlator.engine.util;

public class Log {

    public static final int VERBOSE = android.util.Log.VERBOSE;

    public static final int DEBUG = android.util.Log.DEBUG;

    public static final int INFO = android.util.Log.INFO;

    public static final int WARN = android.util.Log.WARN;

    public static final int ERROR = android.util.Log.ERROR;

    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * False until setDebug(true); while it is false, only WARN and above are written.
     */
    private static boolean IS_DEBUG;

    /**
     * Public and mutable, and also settable through setMinimumLogLevel; it is compared against the
     * android.util.Log level constants, which rise from VERBOSE to ASSERT.
     */
    public static int LOGLEVEL_MINIMUM = VERBOSE;

    private static int println(final int pLogLevel, final Object pTag, final String pMessage, final Throwable pThrowable) {
        // Example: with IS_DEBUG false and LOGLEVEL_MINIMUM at VERBOSE, a DEBUG message is dropped
        // and 0 returned, while a WARN message passes.
        if (pLogLevel >= LOGLEVEL_MINIMUM && (IS_DEBUG || pLogLevel >= WARN)) {
            // A null message becomes an empty string, so only the stack trace is logged.
            String lMessage = pMessage == null ? "" : pMessage.trim();
            if (pThrowable != null) {
                // The newline separator is added only when there is message text, which avoids a
                // leading blank line.
                lMessage += (lMessage.length() > 0 ? '\n' : "") + android.util.Log.getStackTraceString(pThrowable);
            }

            // Splitting lets each line carry the thread prefix; a stack trace yields many lines.
            final String[] lLib = lMessage.split("\n");
            // A null tag falls through to the empty tag below.
            if (pTag instanceof String) {
                return println(pLogLevel, ((String) pTag), lLib);
            }
            else if (pTag != null) {
                if (pTag instanceof Class) {
                    return println(pLogLevel, ((Class<?>) pTag).getSimpleName(), lLib);
                }
                else {
                    return println(pLogLevel, pTag.getClass().getSimpleName(), lLib);
                }
            }

            return println(pLogLevel, "", lLib);
        }

        return 0;
    }

    /**
     * Synchronized on the class, so the lines of one message and their markers form a consecutive
     * block relative to other calls through this helper.
     */
    private static synchronized int println(final int pLogLevel, final String pTag, final String[] pMessageLines) {
        // The thread id prefix lets output from several threads be told apart.
        final String lFlowObjectId = "{threadId=" + Thread.currentThread().getId() + "} ";

        int count = 0;

        // Marker lines appear only for multi-line messages; a single line is written with just the
        // prefix.
        if (pMessageLines.length > 1) {
            count += android.util.Log.println(pLogLevel, pTag, "vvvvvvvvvvvvvvvvvvvv");
        }

        for (final String msg : pMessageLines) {
            count += android.util.Log.println(pLogLevel, pTag, lFlowObjectId + msg);
        }

        if (pMessageLines.length > 1) {
            count += android.util.Log.println(pLogLevel, pTag, "^^^^^^^^^^^^^^^^^^^^");
        }

        // Sum of the values android.util.Log.println returned, for marker lines and message lines
        // alike.
        return count;
    }

    public static int d(final Object pTag, final String pMessage) {
        return println(DEBUG, pTag, pMessage, null);
    }

    public static int d(final Object pTag, final Throwable pThrowable) {
        return println(DEBUG, pTag, null, pThrowable);
    }

    public static int d(final Object pTag, final String pMessage, final Throwable pThrowable) {
        return println(DEBUG, pTag, pMessage, pThrowable);
    }

    public static int e(final Object pTag, final String pMessage) {
        return println(ERROR, pTag, pMessage, null);
    }

    public static int e(final Object pTag, final Throwable pThrowable) {
        return println(ERROR, pTag, null, pThrowable);
    }

    public static int e(final Object pTag, final String pMessage, final Throwable pThrowable) {
        return println(ERROR, pTag, pMessage, pThrowable);
    }

    public static int i(final Object pTag, final String pMessage) {
        return println(INFO, pTag, pMessage, null);
    }

    public static int i(final Object pTag, final Throwable pThrowable) {
        return println(INFO, pTag, null, pThrowable);
    }

    public static int i(final Object pTag, final String pMessage, final Throwable pThrowable) {
        return println(INFO, pTag, pMessage, pThrowable);
    }

    public static int w(final Object pTag, final String pMessage) {
        return println(WARN, pTag, pMessage, null);
    }

    public static int w(final Object pTag, final Throwable pThrowable) {
        return println(WARN, pTag, null, pThrowable);
    }

    public static int w(final Object pTag, final String pMessage, final Throwable pThrowable) {
        return println(WARN, pTag, pMessage, pThrowable);
    }

    public static int v(final Object pTag, final String pMessage) {
        return println(VERBOSE, pTag, pMessage, null);
    }

    public static int v(final Object pTag, final Throwable pThrowable) {
        return println(VERBOSE, pTag, null, pThrowable);
    }

    public static int v(final Object pTag, final String pMessage, final Throwable pThrowable) {
        return println(VERBOSE, pTag, pMessage, pThrowable);
    }

    public static int a(final Object pTag, final String pMessage) {
        return println(ASSERT, pTag, pMessage, null);
    }

    public static int a(final Object pTag, final Throwable pThrowable) {
        return println(ASSERT, pTag, null, pThrowable);
    }

    public static int a(final Object pTag, final String pMessage, final Throwable pThrowable) {
        return println(ASSERT, pTag, pMessage, pThrowable);
    }

    /**
     * Meldet einen Zustand, der nie eintreten sollte, über android.util.Log.wtf.
     */
    public static int wtf(final Object pTag, final String pMessage) {
        return wtf(pTag, pMessage, null);
    }

    /**
     * Meldet einen Zustand, der nie eintreten sollte, über android.util.Log.wtf.
     */
    public static int wtf(final Object pTag, final Throwable pThrowable) {
        return wtf(pTag, null, pThrowable);
    }

    /**
     * Meldet einen Zustand, der nie eintreten sollte, über android.util.Log.wtf.
     */
    public static int wtf(final Object pTag, final String pMessage, final Throwable pThrowable) {
        // The message falls back to the throwable's own message when none is given; the throwable
        // is still passed on for its stack trace.
        final String lRawMessage = pMessage != null ? pMessage : pThrowable != null ? pThrowable.getMessage() : null;
        final String lMessage = lRawMessage == null ? "" : lRawMessage.trim();

        // Same tag resolution as println, but without level checks, thread prefix or line
        // splitting.
        if (pTag instanceof String) {
            return android.util.Log.wtf((String) pTag, lMessage, pThrowable);
        }
        else if (pTag != null) {
            if (pTag instanceof Class) {
                return android.util.Log.wtf(((Class<?>) pTag).getSimpleName(), lMessage, pThrowable);
            }
            else {
                return android.util.Log.wtf(pTag.getClass().getSimpleName(), lMessage, pThrowable);
            }
        }

        return android.util.Log.wtf("", lMessage, pThrowable);
    }

    /**
     * Liefert, ob Debug Ausgaben im Loggen verwendet werden sollen (true) oder nicht (false).
     *
     * @return true, wenn Debug Ausgaben im Loggen verwendet werden sollen, sonst false
     */
    public static boolean isDebug() {
        return IS_DEBUG;
    }

    /**
     * Schaltet die Debug Ausgaben im Loggen an (true) oder aus (false).
     *
     * @param pIsDebug
     *            true, wenn Debug Ausgaben im Loggen angeschaltet werden sollen, sonst false
     */
    public static void setDebug(boolean pIsDebug) {
        IS_DEBUG = pIsDebug;
    }

    public static int getMinimumLogLevel() {
        // With IS_DEBUG off, the reported value is at least WARN, since println lets lower levels
        // through only in debug mode.
        return IS_DEBUG ? LOGLEVEL_MINIMUM : Math.max(LOGLEVEL_MINIMUM, WARN);
    }

    public static void setMinimumLogLevel(int pMinimumLogLevel) {
        // Takes effect on the next log call; outside debug mode getMinimumLogLevel may report a
        // higher value than the one set here.
        LOGLEVEL_MINIMUM = pMinimumLogLevel;
    }

}
