/*
 * Process-wide map of translated texts with per-key listener lists. Both are concurrent, so reads,
 * puts and registrations may come from any thread. put notifies listeners synchronously on the
 * calling thread.
 */
package de.evlator.translation

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The translations known at run time, by key. A [Translation] listening to a key shows the text
 * put here, and its string resource while the key is absent.
 */
object TranslationService {
    private val mTexts = ConcurrentHashMap<String, CharSequence>()
    private val mListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<OnTranslationChangeListener>>()

    @JvmStatic
    fun getText(key: String): CharSequence? = mTexts[key]

    @JvmStatic
    fun getString(key: String): String? = mTexts[key]?.toString()

    @JvmStatic
    fun contains(key: String): Boolean = mTexts.containsKey(key)

    /**
     * Sets the text of a key, or removes it with null, and tells the key's listeners.
     */
    @JvmStatic
    fun put(key: String, text: CharSequence?) {
        if (text == null) {
            mTexts.remove(key)
        } else {
            mTexts[key] = text
        }
        // Listeners are told even when the text did not change. The copy-on-write list lets a
        // listener remove itself during this loop.
        mListeners[key]?.forEach { it.onTranslationChanged(key) }
    }

    @JvmStatic
    fun addOnTranslationChangeListener(key: String, listener: OnTranslationChangeListener) {
        // Kotlin's getOrPut on a ConcurrentMap stores only one list per key even under races.
        // addIfAbsent keeps a listener from being notified twice.
        mListeners.getOrPut(key) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeOnTranslationChangeListener(key: String, listener: OnTranslationChangeListener) {
        // Lists stay in the map after their last listener is removed.
        mListeners[key]?.remove(listener)
    }
}
