/*
 * Reads the remote-config overrides for recipe ads from a JsonReader into per-ad lists, then lets
 * callers pick the entry for a date. Parsing is lenient: a non-object root yields an empty map, an
 * ad value that is not an array is skipped, and items that are not objects or lack a date are
 * dropped. Only date takes part in data-class equality; the six texts are body properties filled
 * after construction. getOverrideForDate returns the first entry listed for a date, or null when
 * none matches.
 */
package de.evlator.model

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException

/**
 * Replaces the texts, image and link of the recipe of one date in a custom ad, as set in the
 * remote config: `{"<ad id>": [{"date": "<recipe date>", "title": .., "header": .., "subTitle": ..,
 * "externId": .., "imageURL": .., "externLink": ..}, ..], ..}`.
 */
data class EatClubRecipeExternalData(val date: String) {
    var title: String? = null
    var header: String? = null
    var subTitle: String? = null
    var externId: String? = null
    var imageURL: String? = null
    var externLink: String? = null

    companion object {
        /**
         * The overrides per ad id; entries without a date are left out.
         */
        @JvmStatic
        @Throws(JsonException::class, IOException::class)
        fun overridesFromReader(reader: JsonReader): Map<String, List<EatClubRecipeExternalData>> {
            val result = HashMap<String, List<EatClubRecipeExternalData>>()
            if (!reader.optBeginObject()) {
                return result
            }
            while (reader.hasNext()) {
                val adId = reader.nextName()
                if (!reader.optBeginArray()) {
                    continue
                }
                val list = ArrayList<EatClubRecipeExternalData>()
                while (reader.hasNext()) {
                    fromReader(reader)?.let { list += it }
                }
                reader.endArray()
                // If an ad id appears twice, the later list replaces the earlier one.
                result[adId] = list
            }
            reader.endObject()
            return result
        }

        private fun fromReader(reader: JsonReader): EatClubRecipeExternalData? {
            if (!reader.optBeginObject()) {
                return null
            }
            val fields = HashMap<String, String?>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Every member is read through optString. A repeated name keeps its last value,
                // and unknown names are read but ignored.
                fields[name] = reader.optString()
            }
            reader.endObject()
            // An entry whose date is absent or reads as null is dropped.
            val date = fields["date"] ?: return null
            return EatClubRecipeExternalData(date).apply {
                title = fields["title"]
                header = fields["header"]
                subTitle = fields["subTitle"]
                externId = fields["externId"]
                imageURL = fields["imageURL"]
                externLink = fields["externLink"]
            }
        }

        /**
         * The override of the recipe of this date, or null.
         */
        @JvmStatic
        fun getOverrideForDate(date: String, overrides: List<EatClubRecipeExternalData>): EatClubRecipeExternalData? =
            overrides.firstOrNull { it.date == date }
    }
}
