/*
 * Turns one ad object from a streaming JsonReader into a TaboolaAdData and exposes it through
 * INativeAdData. The companion buildFrom reads known keys into local variables and hands each
 * element of the "thumbnail" array to Thumbnail.buildFrom. It then shortens the branding text and
 * copies everything into a new instance. The constructor is private, so code outside the class
 * gets instances only through buildFrom, which returns null when no object is present or parsing
 * throws. Debug logging in buildFrom is turned on by settings on TaboolaAdsProvider.
 */
package de.evlator.ads

import android.util.Log
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException

class TaboolaAdData private constructor() : INativeAdData {

    /**
     * Filled only by buildFrom, in JSON order, and only with thumbnails whose url is non-blank;
     * the first entry supplies adImageUrl.
     */
    val thumbnailList: MutableList<Thumbnail> = mutableListOf()

    var duration = 0

    /**
     * Compared case-insensitively with "SPONSORED" by isSponsored.
     */
    var origin: String? = null

    /**
     * After buildFrom this holds only the trimmed text before the first '|', or the raw value if
     * it has no '|'.
     */
    var branding: String? = null

    var id: String? = null

    var url: String? = null

    var name: String? = null

    var type: String? = null

    /**
     * Read with optInt(0), as is duration.
     */
    var views = 0

    var created: String? = null

    //some special URL
    var taboolaAboutUrl: String? = null

    val title: String? get() {
        return name
    }

    val body: String? get() {
        return branding
    }


    val onCLickUrl: String? get() {
        return this.url
    }

    /**
     * buildFrom never assigns taboolaAboutUrl, so after parsing this is null.
     */
    val onTaboolaClickUrl: String? get() {
        return taboolaAboutUrl
    }


    override val adTitle: String?
        get() = title
    override val adBody: String?
        get() = body
    override val adExtraContent: String?
        get() = null
    override val adImageUrl: String?
        get() = getThumbnailUrl()
    val onDisclosureClickUrl: String?
        get() = null
    /**
     * A null origin compares unequal, so an ad without "origin" is not sponsored.
     */
    val isSponsored: Boolean
        get() = "SPONSORED".equals(origin, ignoreCase = true)

    /**
     * Uses only the first thumbnail and ignores width and height; an empty list gives null.
     */
    fun getThumbnailUrl(): String? {
        return if (thumbnailList.isEmpty()) null else thumbnailList[0].url
    }


    data class Thumbnail constructor(
        val url: String,
        val width: Int,
        val height: Int
    ) {
        companion object {
            @JvmStatic
            @Throws(JsonException::class, IOException::class)
            fun buildFrom(reader: JsonReader): Thumbnail? {
                // Stays null unless an object is opened and a non-blank url is found, so callers
                // must handle null.
                var aBuild: Thumbnail? = null
                var aSubName: String?
                var aWidth = 0
                var aHeight = 0
                var aUrl: String? = null
                //do we have any data
                if (reader.optBeginObject()) {
                    //parse json data
                    while (reader.hasNext()) {
                        aSubName = reader.nextName()

                        if ("height".equals(aSubName)) {
                            aHeight = reader.optInt(0)
                        } else if ("width".equals(aSubName)) {
                            aWidth = reader.optInt(0)
                        } else if ("url".equals(aSubName)) {
                            aUrl = reader.optString(null)
                        } else {
                            // Skipping unknown values keeps the reader on the next name, so the
                            // loop stays in step with the object.
                            reader.skipValue()
                        }
                    }

                    //skip object
                    reader.endObject()
                    //check values
                    if (!aUrl.isNullOrBlank()) {
                        //build thumbnail
                        aBuild = Thumbnail(aUrl, aWidth, aHeight)
                    }
                }
                // For example, {"width":100,"height":50} has no url and returns null, while
                // {"url":"x"} returns Thumbnail("x", 0, 0).
                return aBuild;
            }
        }
    }

    companion object {
        /**
         * Prefix put in square brackets before every log message from buildFrom.
         */
        private const val TAG = "TaboolaAdData"

        @JvmStatic
        fun buildFrom(reader: JsonReader): TaboolaAdData? {
            try {

                // Logs if any one of three conditions holds: the provider's logLevel is at most
                // DEBUG, Android reports the tag loggable at DEBUG, or the provider's DEBUG flag
                // is set.
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG) Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] start")

                //create some temp. storage
                var aName: String?
                var aTitle: String? = null
                var aUrl: String? = null
                var aType: String? = null

                var aBranding: String? = null

                var aOrigin: String? = null

                var aDurationValue = 0
                var aViewsValue = 0
                var aCreated: String? = null
                var aId: String? = null

                //temp thumbnails
                val aThumbnails: MutableList<Thumbnail?> = ArrayList()

                //do we have any data? parse json
                if (reader.optBeginObject()) {

                    //parse json data
                    while (reader.hasNext()) {
                        aName = reader.nextName()
                        if ("name" == aName) {
                            //get value
                            aTitle = reader.optString(null)
                        } else if ("id" == aName) {
                            //get value
                            aId = reader.optString(null)
                        } else if ("type" == aName) {
                            //get value
                            aType = reader.optString(null)
                        } else if ("branding" == aName) {
                            aBranding = reader.optString(null)
                        } else if ("origin" == aName) {
                            //get value
                            aOrigin = reader.optString(null)
                        } else if ("duration" == aName) {
                            // Missing "duration" or "views" keys leave these at 0.
                            aDurationValue = reader.optInt(0)
                        } else if ("views" == aName) {
                            aViewsValue = reader.optInt(0)
                        } else if ("url" == aName) {
                            aUrl = reader.optString(null)
                        } else if ("created" == aName) {
                            //get value
                            aCreated = reader.optString(null)
                        } else if ("thumbnail" == aName) {
                            // Array elements are read only when optBeginArray reports an array;
                            // endArray closes it after the loop.
                            if (reader.optBeginArray()) {
                                //parse array of thumbnails
                                while (reader.hasNext()) {
                                    aThumbnails.add(Thumbnail.buildFrom(reader))
                                }

                                //end
                                reader.endArray()
                            }
                        } else {
                            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                                Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] unknown Element found in AdData, name = $aName")
                            // Unknown keys are logged and skipped so that later keys can still be
                            // read.
                            reader.skipValue()
                        }
                    }

                    //end
                    reader.endObject()
                } else {
                    if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                        Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] no jsonObject found")
                    // No object means no ad, so nothing is built.
                    return null
                }

                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                    Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] done")

                // For example, "Brand | Sponsored" splits into "Brand " and " Sponsored", and the
                // first part trimmed gives "Brand".
                if (aBranding != null && aBranding.indexOf('|') != -1) {
                    val aTexts = aBranding.split('|')
                    aBranding = aTexts[0].trim()
                }

                //build aBuild item out of data that was set
                val aBuild = TaboolaAdData()
                aBuild.type = aType
                aBuild.name = aTitle
                aBuild.id = aId
                aBuild.created = aCreated
                aBuild.branding = aBranding
                aBuild.duration = aDurationValue
                aBuild.views = aViewsValue
                aBuild.origin = aOrigin
                aBuild.url = aUrl
                // Nulls from Thumbnail.buildFrom are removed so thumbnailList holds only valid
                // entries.
                aBuild.thumbnailList.addAll(aThumbnails.filterNotNull())

                return aBuild
            } catch (e: Throwable) {
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG) Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[$TAG] ERROR, ${e.message}")
                e.printStackTrace()
                return null
            }
        }
    }
}
