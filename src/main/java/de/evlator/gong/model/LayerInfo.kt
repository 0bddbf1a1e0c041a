/*
 * Holds one layer's id and image url plus mutable scheduling and link settings, and decides from
 * them whether it shows at a given app start or time.
 */
package de.evlator.gong.model

data class LayerInfo(@JvmField val id: String, @JvmField val imageUrl: String) {
    @JvmField var showAtAppStart: Int = -1
    @JvmField var repeatAfter: Int = -1
    /**
     * -1 repeats without limit; this default of -2, like 0, allows no repeats.
     */
    @JvmField var repeatCount: Int = -2
    @JvmField var showBetweenStart: Int = -1
    @JvmField var showBetweenEnd: Int = -1

    @JvmField var customClickActionPositiveLink: String? = null
    @JvmField var customClickActionNegativeLink: String? = null
    @JvmField var customShowCheckType: String? = null
    @JvmField var customShowCheckValue = false

    private fun cloneMyBase(): LayerInfo {
        return LayerInfo(id, imageUrl)
    }

    fun shouldShowOnAppStart(appStart: Int): Boolean {
        if (showAtAppStart < 0 || appStart < 0) {
            return false
        }
        if (showAtAppStart == appStart) {
            return true
        }
        if (repeatAfter <= 0 || repeatCount == 0) {
            return false
        }

        // E.g. start 3, every 5, count 2: shows at 3, 8 and 13; at 18 the count is used up and it
        // returns false.
        var cur = showAtAppStart
        var count = 0
        while (cur < appStart) {
            if (repeatCount == -1 || count < repeatCount) {
                cur += repeatAfter
                if (cur == appStart) {
                    return true
                }
            } else {
                return false
            }
            ++count
        }

        return false
    }

    fun shouldShownOnTime(timeInSeconds: Int): Boolean {
        if (timeInSeconds <= 0) {
            return false
        }
        // The window is inclusive; with both bounds at their -1 default no positive time matches.
        return showBetweenStart <= timeInSeconds && timeInSeconds <= showBetweenEnd
    }
}
