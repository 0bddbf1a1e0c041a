package de.evlator.httpx

/**
 * Switches for behaviour on trial.
 */
object HttpClientExperiments {
    /** Whether JSON tasks rethrow parse errors (the task then fails) by default. */
    @JvmStatic
    var alwaysThrowJsonError = false
}
