/*
 * Resolves a display text for an object that can be named both by a key looked up in
 * TranslationService and by an Android string resource ID, and passes the result to
 * updateTranslation. Text is loaded only while a Resources object is attached: attach registers
 * this object as a change listener for the current key, detach removes that listener, and
 * setTranslation moves it when the key changes. Two flag bits record which source supplied the
 * last delivered text, so repeated calls can skip redundant updates. The key is preferred whenever
 * the resource ID is 0 or the service contains the key.
 */
package de.evlator.translation

import android.content.res.Resources
import androidx.annotation.CallSuper
import androidx.annotation.StringRes

/**
 * Subclasses receive text only through updateTranslation; the constructor stores the key and
 * resource ID but delivers nothing until attach is called.
 */
public abstract class Translation(
    translationKey: String? = null,
    @field:StringRes private var mTranslationRes: Int = 0
) : Translatable, OnTranslationChangeListener {
    private var mTranslationKey: String? = translationKey
    /**
     * Non-null exactly while attached; most branches below load text only when this is set.
     */
    private var mResources: Resources? = null
    /**
     * Holds the PFLAG bits; the branches that deliver text set one source bit and clear the other.
     */
    private var mFlags = 0

    /**
     * @inheritDoc
     */
    public override fun setTranslation(translationKey: String?, @StringRes translationRes: Int) {
        val resources = mResources
        // With an unchanged key no listener work is needed; only the resource side can change the
        // outcome.
        if (mTranslationKey == translationKey) {
            if (mTranslationRes == translationRes) {
                return
            }

            mTranslationRes = translationRes
            // Clearing the resource matters only if it was the active source; the key then takes
            // over without a contains check, or null is delivered when there is no key or no
            // resources.
            if (translationRes == 0) {
                val flags = mFlags

                if (flags and PFLAG_TRANSLATION_RES_USED != 0) {
                    mFlags = flags and PFLAG_TRANSLATION_RES_USED.inv()
                    if (translationKey != null && resources != null) {
                        mFlags = mFlags or PFLAG_TRANSLATION_KEY_USED
                        updateTranslation(
                            TranslationService.getText(translationKey),
                            TranslationService.getString(translationKey)
                        )
                    } else {
                        updateTranslation(null, null)
                    }
                }
            } else {
                val flags = mFlags

                // If the resource was already active, the new ID is loaded directly; while
                // detached the resource flag is cleared and null delivered instead.
                if (flags and PFLAG_TRANSLATION_RES_USED != 0) {
                    if (resources != null) {
                        updateTranslation(
                            resources.getText(translationRes).takeIf { (it?.length ?: 0) > 0 },
                            resources.getString(translationRes).takeIf { it.isNotEmpty() }
                        )
                    } else {
                        mFlags = flags and PFLAG_TRANSLATION_RES_USED.inv()
                        updateTranslation(null, null)
                    }
                } else if (resources != null) {
                    // A key present in the service keeps priority, so the new resource is used
                    // only when the key is null or missing from the service.
                    if (translationKey == null || !TranslationService.contains(translationKey)) {
                        mFlags = (mFlags and PFLAG_TRANSLATION_KEY_USED.inv()) or PFLAG_TRANSLATION_RES_USED
                        updateTranslation(
                            resources.getText(translationRes).takeIf { (it?.length ?: 0) > 0 },
                            resources.getString(translationRes).takeIf { it.isNotEmpty() }
                        )
                    }
                }
            }
        } else {
            // The listener was registered only while attached, so it is removed only in that case.
            if (mTranslationKey != null && resources != null) {
                TranslationService.removeOnTranslationChangeListener(mTranslationKey!!, this)
            }

            mTranslationKey = translationKey

            val flags = mFlags

            // The old flags are kept in flags so the resource checks below see the state before
            // the key changed.
            mFlags = flags and PFLAG_TRANSLATION_KEY_USED.inv()

            if (translationKey == null) {
                // If the resource was already active with the same ID, its text is left as is and
                // nothing is delivered.
                if (flags and PFLAG_TRANSLATION_RES_USED == 0 || mTranslationRes != translationRes) {
                    mTranslationRes = translationRes
                    if (translationRes == 0 || resources == null) {
                        mFlags = flags and (PFLAG_TRANSLATION_KEY_USED or PFLAG_TRANSLATION_RES_USED).inv()
                        updateTranslation(null, null)
                    } else {
                        mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
                        updateTranslation(
                            resources.getText(translationRes).takeIf { (it?.length ?: 0) > 0 },
                            resources.getString(translationRes).takeIf { it.isNotEmpty() }
                        )
                    }
                }
            } else if (resources != null) {
                TranslationService.addOnTranslationChangeListener(translationKey, this)
                // Example: key "b", ID 5, service lacks "b" and ID 5 was already active, so
                // neither branch runs and the shown resource text stays.
                if (translationRes == 0 || TranslationService.contains(translationKey)) {
                    mTranslationRes = translationRes
                    mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                    updateTranslation(TranslationService.getText(translationKey), TranslationService.getString(translationKey))
                } else if (flags and PFLAG_TRANSLATION_RES_USED == 0 || mTranslationRes != translationRes) {
                    mTranslationRes = translationRes
                    mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
                    updateTranslation(
                        resources.getText(translationRes).takeIf { (it?.length ?: 0) > 0 },
                        resources.getString(translationRes).takeIf { it.isNotEmpty() }
                    )
                }
            } else if (flags and PFLAG_TRANSLATION_RES_USED == 0 || mTranslationRes != translationRes) {
                mTranslationRes = translationRes
                mFlags = flags and (PFLAG_TRANSLATION_KEY_USED or PFLAG_TRANSLATION_RES_USED).inv()
                updateTranslation(null, null)
            }
        }
    }

    public override var translationKey: String?
        get() = mTranslationKey
        set(key) {
            // Each setter routes through setTranslation with the other value unchanged, so its
            // change checks and listener moves apply.
            setTranslation(key, mTranslationRes)
        }

    @get:StringRes
    public override var translationRes: Int
        get() = mTranslationRes
        set(translationRes) {
            setTranslation(mTranslationKey, translationRes)
        }

    /**
     * Calling again with the same Resources instance is a no-op; a different instance first
     * detaches, which unregisters the listener.
     */
    public fun attach(resources: Resources) {
        if (mResources != null) {
            if (mResources !== resources) {
                detach()
            } else {
                return
            }
        }

        mResources = resources

        val translationKey = mTranslationKey
        val translationRes = mTranslationRes

        if (translationKey != null) {
            TranslationService.addOnTranslationChangeListener(translationKey, this)
            if (translationRes == 0 || TranslationService.contains(translationKey)) {
                mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                updateTranslation(TranslationService.getText(translationKey), TranslationService.getString(translationKey))
            } else if (mFlags and PFLAG_TRANSLATION_RES_USED == 0) {
                mFlags = (mFlags and PFLAG_TRANSLATION_KEY_USED.inv()) or PFLAG_TRANSLATION_RES_USED
                updateTranslation(resources.getText(translationRes).takeIf { (it?.length ?: 0) > 0 },
                    resources.getString(translationRes).takeIf { it.isNotEmpty() })
            }
        } else if (translationRes != 0 && mFlags and PFLAG_TRANSLATION_RES_USED == 0) {
            mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
            updateTranslation(resources.getText(translationRes).takeIf { (it?.length ?: 0) > 0 },
                resources.getString(translationRes).takeIf { it.isNotEmpty() })
        }
    }

    /**
     * Leaves flags and the last delivered text unchanged; only resources and the listener are
     * dropped.
     */
    public fun detach() {
        if (mResources != null) {
            mResources = null
            if (mTranslationKey != null) {
                TranslationService.removeOnTranslationChangeListener(mTranslationKey!!, this)
            }
        }
    }

    @CallSuper
    override fun onTranslationChanged(key: String) {
        val resources = mResources

        if (resources != null) {
            // Example: ID 7 set and the service no longer contains key, while the key was the
            // active source, so the else branch switches to resource 7.
            if (mTranslationRes == 0 || TranslationService.contains(key)) {
                mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                updateTranslation(TranslationService.getText(key), TranslationService.getString(key))
            } else if (mFlags and PFLAG_TRANSLATION_RES_USED == 0) {
                mFlags = (mFlags and PFLAG_TRANSLATION_KEY_USED.inv()) or PFLAG_TRANSLATION_RES_USED
                updateTranslation(resources.getText(mTranslationRes).takeIf { (it?.length ?: 0) > 0 },
                    resources.getString(mTranslationRes).takeIf { it.isNotEmpty() })
            }
        }
    }

    /**
     * Empty resource strings arrive here as null, because each resource lookup maps an empty
     * result to null.
     */
    @CallSuper
    public abstract fun updateTranslation(translationText: CharSequence?, translationString: String?)

    /**
     * The PFLAG constants are bit masks combined into mFlags with and, or and inv.
     */
    companion object {
        /**
         * Bit flag showing that translation is set by [translationKey] property.
         */
        private const val PFLAG_TRANSLATION_KEY_USED = 0x0001

        /**
         * Bit flag showing that translation is set by [translationRes] property.
         */
        private const val PFLAG_TRANSLATION_RES_USED = 0x0002
    }
}
