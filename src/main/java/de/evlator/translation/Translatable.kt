package de.evlator.translation

import androidx.annotation.StringRes

/**
 * Interface for classes that receive translations.
 */
public interface Translatable {
    /**
     * Get the translation key of the receiver, used to lookup translations.
     * @return The translation key.
     * @see [setTranslation]
     */
    public var translationKey: String?

    /**
     * Get the translation resource ID for this receiver, used to get translations from string tables.
     * @return The translation resource ID.
     * @see [setTranslation]
     */
    @get:StringRes
    public var translationRes: Int

    /**
     * Set the translation key and translation resource for this receiver.
     *
     * @param translationKey The target translation key or `null` if translation key should be cleared.
     * @param translationRes The resource ID of the target translation or `0` if it should be cleared.
     * @see translationKey
     * @see translationRes
     */
    public fun setTranslation(translationKey: String?, @StringRes translationRes: Int)
}
