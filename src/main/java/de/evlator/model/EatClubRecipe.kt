/*
 * Builds a recipe from one JSON object, keeping only id, title, imageCount and date and skipping
 * every other field. Parsing yields null when the next value is not an object or when the id is
 * missing or not positive. The date string is then turned into a timestamp. When that timestamp is
 * positive, it sets a German header based on the calendar day in Berlin time. The bottom text
 * comes from a string resource and the link is built from the id. overrideWith later swaps the
 * display fields for external data and sets the override flag.
 */
package de.evlator.model

import de.evlator.app.ContextProvider
import de.evlator.gong.base.R
import de.evlator.gong.model.broadcast.TimeUtil
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.tvdirekt.util.CalendarUtil
import java.util.TimeZone
import java.io.IOException
import java.util.Calendar

data class EatClubRecipe(
        val id: Int
) {
    var title: String? = null
    var imageUrl: String? = null
    var externalId: String? = null
    var imageCount = 0
    var imageServer: String? = null
    var textTop: String? = null
    var textBottom: String? = null
    var date: String? = null
    var link: String? = null
    var override = false
    var dateTimeStamp = 0

    companion object {
        private const val PROP_ID = "id"
        private const val PROP_TITLE = "title"
        private const val PROP_IMAGE_COUNT = "imageCount"
        private const val PROP_DATE = "date"

        @Suppress("NAME_SHADOWING")
        @JvmStatic
        @Throws(JsonException::class, IOException::class)
        fun fromReader(reader: JsonReader): EatClubRecipe? {
            if (!reader.optBeginObject()) {
                return null
            }
            var imageCount = 0
            // -1 marks a missing id, so the id check below rejects the recipe.
            var id = -1
            var title: String? = null
            var date: String? = null
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    PROP_ID -> id = reader.optInt(-1)
                    PROP_TITLE -> title = reader.optString()
                    PROP_IMAGE_COUNT -> imageCount = reader.optInt(0)
                    PROP_DATE -> date = reader.optString()
                    else -> reader.skipValue()
                }
            }
            // The object is closed before the id check, so the reader is past this object even
            // when null is returned.
            reader.endObject()

            if (id <= 0) {
                return null
            }

            val recipe = EatClubRecipe(id)
            recipe.title = title
            recipe.imageCount = imageCount
            recipe.date = date

            recipe.dateTimeStamp = TimeUtil.convertTimeFormatStringToTimeStamp(date)

            val context = ContextProvider.getAnyContext()

            // The stamp is in seconds, and multiplying by a Long keeps large values from
            // overflowing Int, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
            val dateTimeStampMillis = recipe.dateTimeStamp * 1000L

            // A stamp of zero or less leaves textTop null.
            if (dateTimeStampMillis > 0) {
                val now = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))
                val then = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"))
                then.timeInMillis = dateTimeStampMillis

                // Calendar.MONTH is zero-based, hence the +1, so a past 5 March gives "Tagesrezept
                // vom 5.3.".
                recipe.textTop = if (CalendarUtil.daysDiff(now, then) == 0) {
                    "Rezept des Tages" // TODO dont hard code!!!
                } else {
                    "Tagesrezept vom " + then.get(Calendar.DAY_OF_MONTH) + "." + ((then[Calendar.MONTH]) + 1) + "." // TODO dont hard code!!!
                }
            }

            recipe.textBottom = context.getString(R.string.custom_ad_bottom_text)

            recipe.link = "piteatclub://detail-epg/$id"

            return recipe
        }
    }

    fun overrideWith(item: EatClubRecipeExternalData) {
        title = item.title
        textTop = item.header
        textBottom = item.subTitle
        externalId = item.externId
        imageUrl = item.imageURL
        link = item.externLink
        // The flag records that the fields above came from external data.
        override = true
    }
}
