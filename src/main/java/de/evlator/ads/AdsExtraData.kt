/*
 * Carries per-placement data from the host views to the providers. AdsFactory.createView passes it
 * on unchanged, and GamAdContainer turns its keyword lists into custom targeting. Settings is a
 * plain mutable holder nested in the companion, so Kotlin code writes it as
 * AdsExtraData.Companion.Settings. Every field keeps its default until a setter runs.
 */
package de.evlator.ads

/**
 * What the place of an ad tells the providers about it: page, view type and position, keywords.
 */
class AdsExtraData(val settings: Settings?) {

    companion object {
        class Settings {
            /**
             * View type and position start at 0 and are stored as given; nothing here checks them
             * against the slot keys of AdsFactory.
             */
            private var mViewType = 0
            private var mPosition = 0
            private var mPageIdentifier: String? = null
            private var mCategory: String? = null
            private var mGenre: String? = null
            /**
             * The keyword setters keep the caller's list itself, so later changes to that list
             * show up in the next request that reads it.
             */
            private var mKeywordsDefault: MutableList<String>? = null
            private var mKeywordsGAM: MutableList<String>? = null
            private var mKeywordsWWA: MutableList<String>? = null
            private var mMatchTitleWWA = false
            private var mNeedMatchingTitle = false

            /** A size for GAM views instead of the configured one, when both are above 0. */
            var gamAdSizeOverrideWidth = -1
            var gamAdSizeOverrideHeight = -1

            /** The share of interstitial requests marked as optimised, 0 to 1. */
            var intowowOptimizationRatio = 0.0

            fun getViewType() = mViewType
            fun setViewType(viewType: Int) { mViewType = viewType }
            fun getPosition() = mPosition
            fun setPosition(position: Int) { mPosition = position }
            fun getPageIdentifier() = mPageIdentifier
            fun setPageIdentifier(pageIdentifier: String?) { mPageIdentifier = pageIdentifier }
            fun getCategory() = mCategory
            fun setCategory(category: String?) { mCategory = category }
            fun getGenre() = mGenre
            fun setGenre(genre: String?) { mGenre = genre }

            /** Keywords for every provider, as name, value, name, value, ... */
            fun getKeywordsDefault() = mKeywordsDefault
            /**
             * Pairs are read two at a time; GamAdContainer skips an odd last element that has no
             * value.
             */
            fun setKeywordsDefault(keywords: MutableList<String>?) { mKeywordsDefault = keywords }
            /** Keywords only for GAM, as name, value, ... */
            fun getKeywordsGAM() = mKeywordsGAM
            fun setKeywordsGAM(keywords: MutableList<String>?) { mKeywordsGAM = keywords }
            fun getKeywordsWWA() = mKeywordsWWA
            fun setKeywordsWWA(keywords: MutableList<String>?) { mKeywordsWWA = keywords }
            fun getMatchTitleWWA() = mMatchTitleWWA
            fun setMatchTitleWWA(matchTitle: Boolean) { mMatchTitleWWA = matchTitle }
            fun getNeedMatchingTitle() = mNeedMatchingTitle
            fun setNeedMatchingTitle(needMatchingTitle: Boolean) { mNeedMatchingTitle = needMatchingTitle }
        }
    }
}
