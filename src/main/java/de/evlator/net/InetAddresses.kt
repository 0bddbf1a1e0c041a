package de.evlator.net

fun CharSequence.isIpAddress(optionalIP6Brackets: Boolean = false) =
    isIP4Address() || isIP6Address(optionalIP6Brackets)


/**
 * Prüft den String auf IP V4 Adressen-Struktur
 *
 * @return true, wenn String einer IP V4 - Adresse entspricht, sonst false
 */
fun CharSequence.isIP4Address(): Boolean {
    // at least like 1.1.1.1, at most like 255.255.255.255
    return length in 7..<16 && indexOfFirst { it != '.' && (it < '0' || it > '9') } < 0 &&
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]\\d|\\d)){3}$".toRegex().matches(
        this)
}


// scanning/checking the given IPv6 address:
// - optional Brackets are given and stripped off just at the beginning and at the end
// - "::" may occur at most once (full or short notation)
// - each group has at most 4 hex characters
fun CharSequence.isIP6Address(optionalBrackets: Boolean = false): Boolean {
    if (length <= 1) {
        return false
    }
    var start: Int
    var end: Int
    if (optionalBrackets && first() == '[') {
        // Bracketed form is the bare address plus two characters, so the range is the unbracketed
        // 2..<46 shifted by two.
        if (length !in 4..<48 || last() != ']') {
            return false
        }
        start = 1
        // end is inclusive: it points at the last character before the closing bracket.
        end = (length - 1) - 1
    }
    else {
        if (length !in 2..<46) {
            return false
        }
        start = 0
        end = length - 1
    }
    // two characters can only be "::"
    if (end - start == 1) {
        return this[start] == ':' && this[end] == ':'
    }
    var maxColons = 7
    var hasDoubleColon = false
    if (this[start] == ':') {
        if (this[++start] != ':') {
            return false
        }
        if (this[++start] == ':') {
            // after "::" there should not be a 3rd colon!
            return false
        }
        hasDoubleColon = true
    }
    else if (this[end] != ':') {
        // Without any leading or trailing colon, up to 8 groups may appear; an inner "::" is still
        // counted by the loop.
        maxColons = 8
    }
    else {
        // A trailing ":" is only accepted as "::" not preceded by a third colon; both are then cut
        // off so the loop never sees them.
        if (this[end - 1] != ':' || this[end - 2] == ':') {
            // a trailing colon must be part of exactly one "::"
            return false
        }
        end -= 2
        hasDoubleColon = true
    }
    // maxColons is the group limit: 7 with a leading or trailing "::", else 8
    // number of hex characters in the current group
    var i = 0
    var colons = 0
    var groups = 0
    while (start <= end) {
        when (this[start]) {
            ':' -> {
                colons++
                when (colons) {
                    1 -> {
                        // A single colon after the group limit has been reached would open one
                        // group too many, e.g. the ninth group of "1:2:3:4:5:6:7:8:9".
                        if (groups == maxColons) {
                            return false
                        }
                        // a new group starts
                        i = 0
                    }

                    2 -> {
                        // Only one "::" is allowed, including one already consumed at the start or
                        // end.
                        if (hasDoubleColon) {
                            return false
                        }
                        hasDoubleColon = true
                    }

                    3 -> {
                        return false
                    }
                }
            }

            in '0'..'9',
            in 'A'..'F',
            in 'a'..'f' -> {
                // first character of the current group
                if (i == 0) {
                    // Resetting here lets the next "::" be detected as colons == 2 while single
                    // separators stay at 1.
                    colons = 0
                    groups++
                }

                i++
                // should be max 4 hex characters
                if (i > 4) {
                    return false
                }
            }

            else -> {
                return false
            }
        }
        start++
    }
    // without "::" all eight groups must be present
    return hasDoubleColon || groups == 8
}


@Suppress("unused")
fun CharSequence.isLocalhost(): Boolean =
    contentEquals("localhost", true) ||
            (startsWith("127.") && isIP4Address()) ||
            equals("::1")
