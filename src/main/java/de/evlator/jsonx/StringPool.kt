/*
 * Interns short char runs in a fixed 512-slot direct-mapped cache, so a repeated name returns one
 * shared String instance.
 */
package de.evlator.jsonx

/**
 * Shares the String of recurring char runs, such as member names, between the values of one
 * reader. Runs longer than [maxLength] are not pooled.
 */
class StringPool @JvmOverloads constructor(private val maxLength: Int = 32) {
    private val mPool = arrayOfNulls<String>(512)

    fun get(array: CharArray, start: Int, length: Int): String {
        if (length > maxLength) {
            return String(array, start, length)
        }

        var hash = 0
        for (i in start until start + length) {
            hash = 31 * hash + array[i].code
        }

        // The high hash bits are folded into the low ones, then masked with size - 1, which works
        // because the size is a power of two. For example, hash 0x10001 gives 0x10001 xor 1 =
        // 0x10000, which masks to slot 0.
        val index = (hash xor (hash ushr 16)) and (mPool.size - 1)
        val pooled = mPool[index]

        // A different string in the slot is simply overwritten below. The pool never grows and
        // holds one string per slot.
        if (pooled != null && pooled.length == length) {
            var same = true
            for (i in 0 until length) {
                if (pooled[i] != array[start + i]) {
                    same = false
                    break
                }
            }
            if (same) {
                return pooled
            }
        }

        val string = String(array, start, length)
        mPool[index] = string
        return string
    }
}
