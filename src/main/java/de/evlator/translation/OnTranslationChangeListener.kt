/*
 * Single-method callback, usable as a Kotlin lambda, that receives the changed key.
 */
package de.evlator.translation

/**
 * Told by [TranslationService] when the text of a key it listens to changed.
 */
fun interface OnTranslationChangeListener {
    fun onTranslationChanged(key: String)
}
