/*
 * Turns an Ad Manager ad request into a set of traffic-label custom targeting key-values and
 * writes them back into the request's own targeting bundle. insertTrafficLabels passes the bundle
 * to buildCustomTargeting. That method reads a billing flag to pick benchmark or optimization
 * mode. It then combines encodings of format, device class, OS, hour and random traffic segments
 * with hashes, counters and privacy flags, and merges in header-bid labels. Caches and counters in
 * the companion (segment and suffix caches, key24 cache, request counters) are only changed from
 * inside the synchronized buildCustomTargeting.
 */
package de.evlator.ads

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlin.jvm.JvmStatic
import kotlin.random.Random

class I2wUtils_v2 {

    /**
     * One parsed header bid; area is width times height of the size, or -1 when the size is
     * missing or malformed, and only serves as a sort tie-breaker.
     */
    private data class HeaderBid(
        val bidder: String,
        val price: Double,
        val size: String,
        val area: Int,
    )

    /**
     * The code is used directly as an index into ybEncodeMap by getIvfEncoding, so it must stay
     * within 0..35. The private constructor limits instances to the companion's factories.
     */
    data class AdFormat private constructor(
        val code : Int,
        val adSizes: List<AdSize> = emptyList(),
        val hasNative : Boolean = false,
        val isFullScreen : Boolean = false)
    {
        companion object {
            @JvmStatic val AppOpen = AdFormat(code = 2, isFullScreen = true)
            val Interstitial = AdFormat(code = 6, isFullScreen = true)
            val Rewarded = AdFormat(code = 8, isFullScreen = true)
            val Others = AdFormat(code = 35)
            /**
             * Creates a new instance on each call; adSizes and hasNative are what hashRequestSizes
             * hashes for non-full-screen formats.
             */
            fun BannerOrNative(adSizes: List<AdSize>, hasNative: Boolean) = AdFormat(code = 3, adSizes = adSizes, hasNative = hasNative)
        }
    }

    companion object {
        private const val billingKey = "intowow_optimized"
        private const val tzName = "Europe/Berlin"
        private const val tzOffset = 1
        /**
         * If the zone ID is unavailable, this falls back to a fixed offset of tzOffset hours with
         * no daylight saving, so the hour read by getHourInDay can differ by one in summer.
         */
        private val tz by lazy {
            if (TimeZone.getAvailableIDs().contains(tzName))
                TimeZone.getTimeZone(tzName)
            else
                SimpleTimeZone(tzOffset * 60 * 60 * 1000, "TzOffset")
        }
        /**
         * One-hour cache for getCachedTrafficSegments; the initial 0 makes the first call compute
         * a fresh value.
         */
        private var csgExpiresAt : Long = 0
        private var cachedSegments : List<String> = emptyList()
        /**
         * One-hour cache for getRandomSuffix, refreshed the same way as the segment cache.
         */
        private var sugExpiresAt : Long = 0
        private var cachedSuffix : String = ""

        @JvmStatic
        fun insertTrafficLabels(context: Context, req: AdManagerAdRequest, ivf: AdFormat, adUnitID: String) {
            val targeting = buildCustomTargeting(context, ivf, adUnitID, req.customTargeting)
            for (entry in targeting)
                req.customTargeting.putString(entry.key, entry.value)
        }

        @Synchronized
        private fun buildCustomTargeting(context: Context, ivf: AdFormat, adUnitID: String, customTargeting: Bundle) : Map<String, String> {
            // Every key this class can set, each mapped to an empty value. It is returned when the
            // flag is missing or unrecognized, or when anything throws, so stale labels from a
            // reused bundle are blanked.
            val emptyMap = mapOf(
                "in2w_key16" to "",
                "in2w_key20" to "",
                "in2w_key21" to "",
                "in2w_key23" to "",
                "in2w_key24" to "",
                "in2w_key26" to "",
                "in2w_key28" to "",
                "in2w_key30" to "",
                "in2w_key31" to "",
                "in2w_key32" to "",
                "in2w_key34" to "",
                "in2w_key35" to "",
                "in2w_upa_price" to "",
                "in2w_upa_price2" to "",
                "in2w_upa_price3" to "",
                "in2w_upa_bidder" to "",
                "in2w_upa_bidder2" to "",
                "in2w_upa_bidder3" to "",
                "in2w_upa_size" to "",
            )
            try {
                // Without the billing key, no labels are produced.
                val billingFlag = customTargeting.getString(billingKey) ?: return emptyMap
                // The flag is split on commas and lowercased, so "TRUE" counts as optimization.
                // Benchmark is tested first, so "true,false" is treated as benchmark.
                val billingFlags = TextUtils.split(billingFlag, ",").toList().map { it.lowercase() }
                val isBenchmark = when {
                    billingFlags.any { it in benchmarkValues } -> true
                    billingFlags.any { it in optimizationValues } -> false
                    else -> return emptyMap
                }
                val rt = getRtEncoding()
                val ivfEnc = getIvfEncoding(ivf)
                val dc = getDcEncoding(context)
                val os = getOSEncoding()
                // sgYb is reused for up to an hour, while rgYb is drawn fresh for every request;
                // both are just "0" in benchmark mode.
                val sgYb = getCachedTrafficSegments(isBenchmark)
                val rgYb = getTrafficSegments(isBenchmark)
                val hod = getHourInDay()
                val hodYb = computeTimeSliceEncodings(hod)
                // The first list feeds in2w_key16 and the second feeds in2w_key20.
                val results: Pair<List<String>, List<String>> = buildLabels(rt, ivfEnc, dc, os, sgYb, rgYb, hodYb)
                // Benchmark requests send no base labels
                val key16Val = if(isBenchmark) "" else results.first.joinToString(",")
                val key20Val = results.second.joinToString(",")
                // Null when the format has neither sizes nor native rendering; stored as an empty
                // string below.
                val key21Val = hashRequestSizes(ivf, context)
                val min = mutableMapOf(
                    "in2w_key16" to key16Val,
                    "in2w_key20" to key20Val,
                    "in2w_key21" to (key21Val ?: ""),
                    "in2w_key23" to getKey23(adUnitID),
                    "in2w_key24" to getKey24(context, isBenchmark),
                    "in2w_key26" to getKey26(isBenchmark),
                    "in2w_key28" to getKey28(context, isBenchmark),
                    "in2w_key30" to getKey30(isBenchmark),
                    "in2w_key31" to getKey31(hod, isBenchmark),
                    "in2w_key32" to getKey32(adUnitID, isBenchmark),
                    "in2w_key34" to getKey34(),
                    "in2w_key35" to getKey35(),
                )
                // Adds the in2w_upa_* keys; none of them collide with the keys above.
                val min2 = buildHeaderBidTargeting(customTargeting, isBenchmark)
                min.putAll(min2)
                return min
            } catch (ex: Exception) {
                return emptyMap
            }
        }

        /**
         * Looks up the base label from "1_" + rt + format + device + OS. For example, an
         * Interstitial on an Android phone gives "1_3611", which maps to "12". An unmapped
         * combination yields two empty lists. Otherwise labels16 holds "-12", "12"+each rg and
         * "_12"+each sg, and labels20 holds each of those rg and sg labels followed by each hour
         * encoding.
         */
        private fun buildLabels(rt: String, ivf: String, dc: String, os: String, sg: List<String>, rg: List<String>, hod: List<String>): Pair<List<String>, List<String>> {
            val baseLabels = mutableListOf<String>()
            val base = mobileAndroidMapping["1_$rt$ivf$dc$os"]
            if (base != null)
                baseLabels.add(base)
            val labels16 = mutableListOf<String>()
            val labels20 = mutableListOf<String>()
            for (b in baseLabels) {
                labels16.add("-$b")
                for (g in rg) {
                    val l: String = b + g
                    labels16.add(l)
                    for (t in hod)
                        labels20.add(l + t)
                }
                for (v in sg) {
                    val l = "_$b$v"
                    labels16.add(l)
                    for (t in hod)
                        labels20.add(l + t)
                }
            }
            return labels16 to labels20
        }

        /**
         * Hour 0..23 in the fixed zone, independent of the device's zone.
         */
        private fun getHourInDay() = Calendar.getInstance(tz).get(Calendar.HOUR_OF_DAY)

        /**
         * Produces three encodings: the hour itself at offset 0, its 3-hour slot at 24..31, and
         * its 6-hour slot at 32..35. For hod 14, this gives indices 14, 28 and 34, which are "e",
         * "s" and "y". The highest index reachable is 35, the last entry of ybEncodeMap.
         */
        private fun computeTimeSliceEncodings(hod: Int) : List<String> {
            val results = mutableListOf<String>()
            for (hodEncodingConfig in listOf(1 to 0, 3 to 24, 6 to 32)) {
                val (interval, offset) = hodEncodingConfig
                val hodYb = ybEncodeMap[offset + hod / interval]
                results.add(hodYb)
            }
            return results
        }

        /**
         * Benchmark returns "0" without touching the cache.
         */
        private fun getCachedTrafficSegments(isBenchmark: Boolean): List<String> {
            if (isBenchmark)
                return listOf("0")
            val now = Date().time
            // The cache is refreshed only once its expiry time is strictly before now.
            if (csgExpiresAt.compareTo(now) < 0) {
                cachedSegments = computeTrafficSegmentEncoding()
                csgExpiresAt = now + 1000*60*60
            }
            return cachedSegments
        }

        private fun getTrafficSegments(isBenchmark: Boolean): List<String> =
            if (isBenchmark)
                listOf("0")
            else
                computeTrafficSegmentEncoding()

        /**
         * Draws one value r in 1..1000 and maps it through each cumulative ratio list. r up to 900
         * gives "1". Otherwise the first list yields indices 2..11 and the second 12..16, because
         * qBase moves past the first list's non-base entries. For r=915, this gives "3" and "c".
         * The set collapses the two "1"s into one.
         */
        private fun computeTrafficSegmentEncoding(): List<String> {
            var qBase: Int = 2
            // The upper bound is exclusive, so r ranges over 1..1000, matching the cumulative
            // totals of 1000.
            val rValue = Random.nextInt(1, 1000 + 1)
            val results = mutableSetOf<String>()
            for (ratios in trafficSegmentRatiosOptionsCumulative) {
                val qIdx = ratios.indexOfFirst { it >= rValue }
                if (qIdx < 0 || qIdx == 0) // The lowest traffic group (or no match) is encoded as "1"
                    results.add(ybEncodeMap[1])
                else
                    results.add(ybEncodeMap[qBase + qIdx - 1])
                qBase += ratios.size - 1
            }
            val rgYb = results
            // In 30% of draws that hit the base group, "1" is replaced by index 33 ("x"), which is
            // added at the end of the insertion-ordered set.
            if (rgYb.contains("1") && Random.nextDouble() < 0.30) {
                rgYb.remove("1")
                rgYb.add(ybEncodeMap[33])
            }
            return rgYb.toList()
        }

        // Format code: 2 - AppOpen, 3 - BannerOrNative, 6 - Interstitial, 8 - Rewarded, 35 - Other
        private fun getRtEncoding(): String = ybEncodeMap[3]

        /**
         * AppOpen gives "2", Banner or Native "3", Interstitial "6", Rewarded "8" and Others "z".
         */
        private fun getIvfEncoding(ivf: AdFormat): String = ybEncodeMap[ivf.code]

        // OS code: 1 - Android
        private fun getOSEncoding(): String = ybEncodeMap[1]

        // DC code: 1 - Mobile, 2 - Tablet, 3 - TV
        private fun getDcEncoding(context: Context): String {
            // Leanback is checked first, so a TV with a wide screen is coded 3, not 2.
            val dc = when {
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> 3
                isTablet(context) -> 2
                else -> 1
            }
            return ybEncodeMap[dc]
        }

        /**
         * The smallest width does not change with rotation, so the result is the same in portrait
         * and landscape.
         */
        private fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600

        /**
         * Hashes a canonical description of the requested sizes. For full-screen formats, one
         * assumed screen size is used, swapped in landscape, so a phone in landscape gives
         * 480x320.
         */
        private fun hashRequestSizes(ivf: AdFormat, context: Context) : String? {
            // For FullScreen Formats we need to estimate the current screen situation
            val sizes = if (!ivf.isFullScreen) ivf.adSizes else {
                val mobilePortrait = AdSize(320, 480);
                val tabletPortrait = AdSize(767, 1024)
                val adSize = if (isTablet(context)) tabletPortrait else mobilePortrait
                if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                    listOf(adSize)
                else
                    listOf(AdSize(adSize.height, adSize.width))
            }
            // These sentinels stay in the output when every size is fluid.
            var minWidth = 100000
            var maxWidth = 1
            var minHeight = 100000
            var maxHeight = 1
            val strings = mutableListOf<String>()
            if (ivf.hasNative) {
                strings.add("custom rendering")
            }
            for (size in sizes) {
                if (size.isFluid) {
                    strings.add("fluid")
                    continue
                }
                // Entries are later sorted as text, so "300x250" comes before "320x50".
                strings.add("${size.width}x${size.height}")
                minWidth = minOf(minWidth, size.width)
                maxWidth = maxOf(maxWidth, size.width)
                minHeight = minOf(minHeight, size.height)
                maxHeight = maxOf(maxHeight, size.height)
            }
            // Empty only when there are no sizes and no native flag.
            if (strings.isEmpty())
                return null
            strings.sort()
            // strings.size is read before addAll, so the appended count is the number of size and
            // native entries. For [320x50, 300x250], the input becomes
            // "300x250,320x50,300,320,50,250,2".
            strings.addAll(arrayOf(minWidth.toString(), maxWidth.toString(), minHeight.toString(), maxHeight.toString(), strings.size.toString()))
            return hashString(strings.joinToString(","))
        }

        /**
         * A rolling shift-and-xor hash over UTF-16 code units. Int arithmetic wraps silently on
         * overflow, and shr is an arithmetic shift.
         */
        private fun hashString(k: String) : String {
            if (k.isEmpty())
                return "0"
            // Fixed seed, so equal inputs always give equal hashes.
            var a1 = 305419896
            val k2 = k
            val len = k2.length
            // Iterate over each character in the string to calculate the hash.
            for (i in 0 until len) {
                // XOR the current hash value with a bitwise left shift operation
                // of the current hash value plus the result of a right shift operation
                // of the current hash value plus the ASCII value of the current character.
                a1 = a1 xor ((a1 shl 5) + (a1 shr 2) + k2[i].code)
            }
            // Reinterprets the 32-bit result as unsigned, so the output is a decimal in
            // 0..4294967295.
            var hash = a1.toLong()
            // If the hash value is negative, add 2^32 to obtain a positive value.
            if (hash < 0L)
                hash += 1L shl 32
            // Return the hash value as a string.
            return hash.toString()
        }

        /**
         * Length is taken from the original string and the hash from its lowercase form, so "ABC"
         * and "abc" both give "3_" plus the same hash.
         */
        private fun lengthAndHash(k: String): String = "${k.length}_${hashString(k.lowercase())}"

        /**
         * Compared against lowercased flag parts, so matching is case-insensitive.
         */
        private val benchmarkValues = setOf("false")
        private val optimizationValues = setOf("true")

        /**
         * Each list sums to 1000, the range of the random draw in computeTrafficSegmentEncoding.
         */
        private val trafficSegmentRatiosOptions : List<List<Int>> = listOf(
            listOf(900, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10),
            listOf(900, 20, 20, 20, 20, 20)
        )
        /**
         * Running totals of each list: the first becomes 900, 910, …, 1000 (11 entries) and the
         * second 900, 920, …, 1000 (6 entries).
         */
        private val trafficSegmentRatiosOptionsCumulative by lazy {
            trafficSegmentRatiosOptions.map { ync ->
                val qBase = mutableListOf<Int>()
                for (qq in ync)
                    qBase.add((qBase.lastOrNull() ?: 0) + qq)
                qBase
            }
        }

        /**
         * 36 symbols, so the index is a base-36 digit; encodeBase36 and all the single-character
         * encodings depend on this order.
         */
        private val ybEncodeMap = listOf(
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f",
            "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v",
            "w", "x", "y", "z"
        )

        /**
         * Keys are "1_" followed by four encoded characters; a combination missing here produces
         * no key16 or key20 labels.
         */
        private val mobileAndroidMapping = mapOf(
            "1_3211" to "0u",
            "1_3221" to "0w",
            "1_3311" to "0y",
            "1_3321" to "10",
            "1_3611" to "12",
            "1_3621" to "14",
            "1_3811" to "16",
            "1_3821" to "18",
            "1_3z11" to "3u",
            "1_3z21" to "3w",
            "1_3711" to "4u",
            "1_3721" to "4w",
            "1_3231" to "4y",
            "1_3331" to "50",
            "1_3631" to "52",
            "1_3731" to "54",
            "1_3831" to "56",
            "1_3z31" to "58",
        )

        /**
         * "-2" marks an empty ad unit ID; otherwise the length-and-hash form.
         */
        private fun getKey23(adUnitID: String): String = if (adUnitID.isEmpty()) "-2" else lengthAndHash(adUnitID)

        private var key24BaseCache : String? = null
        /**
         * The base value is computed once and cached for the process. Any exception while reading
         * the application ID meta-data caches "-1" permanently, and an empty or missing ID caches
         * "-2".
         */
        private fun getKey24(context: Context, isBenchmark: Boolean): String {
            var base = key24BaseCache
            if (base == null) {
                base = try {
                     val appId = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        context.packageManager.getApplicationInfo(
                            context.packageName,
                            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                        )
                    else
                        @Suppress("DEPRECATION")
                        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA))
                        .metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
                    // The "_a" suffix is appended to the hashed ID only, not to the "-2" or "-1"
                    // markers.
                    if (appId.isNullOrEmpty()) "-2" else "${lengthAndHash(appId)}_a"
                } catch (ex: Exception) {
                    "-1"
                }
                key24BaseCache = base
            }
            return addOsVariants(listOf(base), isBenchmark).joinToString(",")
        }

        // Hashed device language and language-country of the default locale
        private val key26BaseCache by lazy {
            // Evaluated once per process, so later changes to the default locale are not picked
            // up.
            val base = mutableListOf<String>()
            val locale = Locale.getDefault()
            val lang = locale.language
            if (lang.isEmpty())
                listOf("-2")
            else {
                base.add(lang)
                if (locale.country.isNotEmpty()) {
                    base.add("$lang-${locale.country}")
                }
                // Gives one entry for the language, or two with language-country, each as length
                // and hash.
                base.map { lengthAndHash(it) }
            }
        }
        private fun getKey26(isBenchmark: Boolean) = addOsVariants(key26BaseCache, isBenchmark).joinToString(",")

        // Privacy and consent flags of the ad request configuration, single and combined
        private fun getKey28(context: Context, isBenchmark: Boolean): String {
            // Each single flag is listed, and their bitwise OR is appended last. All bits are
            // distinct, so the OR equals their sum. With child and age unspecified, default
            // preferences and no rating, the total is 1+8+0x40+0x100+0x400+0x1000 = 5449. The list
            // becomes "1", "8", "35s", "47d".
            val requestConfiguration = MobileAds.getRequestConfiguration()
            val msg = mutableListOf<String>()
            var bt = when (requestConfiguration.getTagForChildDirectedTreatment()) {
                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE -> 0x0004
                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE -> 0x0002
                else -> 0x0001
            }
            msg.add(encodeBase36(bt))

            val ageTag = when (requestConfiguration.getTagForUnderAgeOfConsent()) {
                RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE -> 0x0020
                RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE -> 0x0010
                else -> 0x0008
            }
            msg.add(encodeBase36(ageTag))
            bt = bt or ageTag

            // This bit is always set in the combined value but never listed on its own.
            bt = bt or 0x0040
            val sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
            // Read from the app's default preferences file; a missing entry counts as consent (1),
            // and the cookie flag is listed only when it is 0.
            val noCookieConsent = (sp.getInt("gad_has_consent_for_cookies", 1) == 0)
            val gadCookieName = if (noCookieConsent) 0x0200 else 0x0100
            if (noCookieConsent)
                msg.add(encodeBase36(gadCookieName))
            bt = bt or gadCookieName
            // The rdp flag is listed only when set to 1; the default bit still enters the combined
            // value.
            val gadRdpName = if (sp.getInt("gad_rdp", 0) == 1) 0x0800 else 0x0400
            if (gadRdpName == 0x0800)
                msg.add(encodeBase36(gadRdpName))
            bt = bt or gadRdpName

            val ratingTag = when (requestConfiguration.getMaxAdContentRating()) {
                RequestConfiguration.MAX_AD_CONTENT_RATING_G -> 0x10000
                RequestConfiguration.MAX_AD_CONTENT_RATING_PG -> 0x08000
                RequestConfiguration.MAX_AD_CONTENT_RATING_MA -> 0x02000
                RequestConfiguration.MAX_AD_CONTENT_RATING_T -> 0x04000
                else -> 0x01000
            }
            msg.add(encodeBase36(ratingTag))
            bt = bt or ratingTag
            msg.add(encodeBase36(bt))

            return addOsVariants(msg, isBenchmark).joinToString(",")
        }

        private fun getKey30(isBenchmark: Boolean): String {
            // nextInt excludes the upper bound, so the value is 1..20, padded to "01".."20".
            val key30Value = Random.nextInt(1, 21) // bounds+1 !
            return addOsVariants(listOf(padNumber(key30Value, 2)), isBenchmark).joinToString(",")
        }

        /**
         * The hour is padded to "00".."23".
         */
        private fun getKey31(hod: Int, isBenchmark: Boolean) = addOsVariants(listOf(padNumber(hod, 2)), isBenchmark).joinToString(",")

        // In-memory request counters: overall (a) and per ad unit (u)
        private val key32CacheU : MutableMap<String, Int> = mutableMapOf()
        /**
         * Counts every request for the life of the process and is never reset; per-unit counts are
         * keyed by lowercased ad unit ID.
         */
        private var key32CacheA  = 0
        private fun getKey32(adUnitID: String, isBenchmark: Boolean) : String {
            // Post-increment, so the first request is labeled with count 0, for example "a0" and
            // "u0".
            val a = sizeRangeLabel(key32CacheA ++)
            val ak = adUnitID.lowercase()
            val count = key32CacheU[ak] ?: 0
            val u = sizeRangeLabel(count)
            key32CacheU[ak] = count + 1
            return addOsVariants(listOf("a$a", "u$u"), isBenchmark).joinToString(",")
        }

        private fun getKey34() : String = "a18"

        private fun getKey35() : String =
            "p13i"

        // Buckets a count: single digits, decade ranges like "10-19", or "100-"
        private fun sizeRangeLabel(value: Int): String =
            when {
                value >= 100 -> "100-"
                // 47 becomes "40-49". Negative counts fall through to the plain number.
                value >= 10 -> ((value / 10).toString() + '0') + '-' + ((value / 10).toString() + '9')
                else -> value.toString()
            }

        /**
         * Numbers longer than the target length are returned unchanged, not truncated.
         */
        private fun padNumber(number: Int, length: Int): String {
            val numStr = number.toString()
            val pads = length - numStr.length
            return if (pads > 0) "0".repeat(pads) + numStr else numStr
        }

        /**
         * Builds digits from least significant upward using ybEncodeMap. For example, 4096 =
         * 3·1296 + 5·36 + 28 gives "35s".
         */
        private fun encodeBase36(v: Int): String {
            if (v == 0)
                return "0"
            var st = ""
            var v2 = v
            while (v2 > 0) {
                st = ybEncodeMap[v2 % 36] + st
                v2 /= 36
            }
            return st
        }

        /**
         * In optimization mode, each value gains an "o_" copy, plus an "o_"+value+osf copy when
         * osf is given. For example, ["5"] with "_1" gives ["5", "o_5", "o_5_1"]. In benchmark
         * mode, this returns a plain copy of the input.
         */
        private fun addOsVariants(vs: List<String>, isBenchmark: Boolean, osf : String? = null) : List<String> {
            val msg = vs.toMutableList()
            if (!isBenchmark) {
                msg.addAll(vs.map { "o_$it" })
                if (osf != null)
                    msg.addAll(vs.map { "o_$it$osf" })
            }
            return msg
        }

        /**
         * Rounds a price down to its tier's step and returns the result in cents. For 12.37, that
         * is 1237 cents in the 1000–2000 tier with step 5, giving 1000 + 237/5·5 = 1235. Prices of
         * 101 or more cap at 10000. Negative prices are returned truncated, for example -1.0 gives
         * -1.
         */
        private fun bucketPrice(p: Double): Int {
            // Result in cents to avoid float operations
            val cpmIntervalsLow = listOf(Triple(0.0, 10.0, 0.01), Triple(10.0, 20.0, 0.05), Triple(20.0, 100.0, 0.5), Triple(100.0, 101.0, 1.0))
            if (p < 0)
                return p.toInt()
            val sp = toCents(p)
            for (icv in cpmIntervalsLow) {
                val li = toCents(icv.first)
                val hi = toCents(icv.second)
                val st = toCents(icv.third)
                if (li <= sp && sp < hi)
                    return li + (sp-li) / st * st
            }
            val li = toCents(cpmIntervalsLow.last().first)
            return li
        }

        /**
         * The small epsilon keeps values like 0.29·100 = 28.999… from truncating to 28.
         */
        private fun toCents(p: Double) = (p * 100 + 0.0001).toInt()

        /**
         * A non-numeric price throws, which makes buildCustomTargeting return the blank map for
         * the whole request.
         */
        private fun parsePrice(p: String) = p.toDouble()

        /**
         * "300x250" gives 75000; null, a wrong number of parts or non-numeric parts give -1.
         */
        private fun parseSizeArea(s: String?): Int {
            val parts = s?.split('x')
            if (parts != null && parts.size == 2)
                try {
                    return parts[0].toInt() * parts[1].toInt()
                } catch (e: Exception) {
                    return -1
                }
            return -1
        }

        /**
         * Picks a suffix once per hour from cumulative pools 50/75/100 over 0..99. This gives "_0"
         * with 50% chance and "_1" or "_2" with 25% each. Repeated calls within the hour return
         * the same suffix.
         */
        private fun getRandomSuffix(isBenchmark: Boolean) : String? {
            if (isBenchmark)
                return null
            val now = Date().time
            if (sugExpiresAt.compareTo(now) < 0) {
                val sugPools = listOf(50, 75, 100)
                val rnd = Random.nextInt(0, sugPools.last())
                val seg = sugPools.indexOfFirst { it > rnd }
                cachedSuffix = "_$seg"
                sugExpiresAt = now + 1000*60*60
            }
            return cachedSuffix
        }

        /**
         * Takes only the first comma-separated entry of hb_pb, hb_bidder and hb_size. A missing
         * bidder becomes "hb_pb_unknown", and a missing size becomes "-1".
         */
        private fun buildHeaderBidTargeting(bn: Bundle, isBenchmark: Boolean): Map<String, String> {
            val headerBids = mutableListOf<HeaderBid>()

            val pb = bn.getString("hb_pb")
            if (pb != null) {
                val pbs = pb.split(',')
                val pbv = pbs.getOrNull(0)
                if (pbv != null) {
                    val pbba = bn.getString("hb_bidder")
                    val pbb = if(pbba == null) "hb_pb_unknown" else pbba.split(',')[0]
                    val sz = bn.getString("hb_size")
                    val size = if (sz == null) null else sz.split(',')[0]
                    headerBids.add(HeaderBid(pbb, parsePrice(pbv), if (size == null) "-1" else "p$size", parseSizeArea(size)))
                }
            }
            // Orders bids by price descending, then by area descending, then by bidder name
            // ascending.
            headerBids.sortWith(
                compareByDescending<HeaderBid> { it.price }
                    .thenByDescending { it.area }
                    .thenBy { it.bidder})
            val results = mutableMapOf<String, String>()
            for (i in 0..2) {
                // Slot keys get no suffix, then "2" and "3".
                val suffix = if (i > 0) "${i + 1}" else ""
                val prefix = headerBids.getOrNull(i)
                val p: String
                val b: String
                val s: String
                if (prefix != null) {
                    p = bucketPrice(prefix.price).toString()
                    b = prefix.bidder
                    s = prefix.size
                } else {
                    p = "-1"
                    b = "nobidder"
                    s = "-1"
                }
                // Only the price labels carry the hourly random suffix variant.
                results["in2w_upa_price$suffix"] =
                    addOsVariants(listOf(p), isBenchmark, getRandomSuffix(isBenchmark)).joinToString(",")
                results["in2w_upa_bidder$suffix"] =
                    addOsVariants(listOf(b), isBenchmark).joinToString(",")
                // The size key is written for the top slot only.
                if (i==0)
                    results["in2w_upa_size$suffix"] =
                        addOsVariants(listOf(s), isBenchmark).joinToString(",")
            }
            return results
        }
    }
}
