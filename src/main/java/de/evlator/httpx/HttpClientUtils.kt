package de.evlator.httpx

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Locale

/**
 * URL constructors reject protocols with no built-in handler, so unknown schemes get this handler;
 * URLs build, but opening a connection throws NotImplementedError.
 */
private val DummyURLStreamHandler = object : URLStreamHandler() {
    override fun openConnection(u: URL?): URLConnection {
        throw NotImplementedError()
    }
}

/**
 * Null makes URL use its built-in handler. Matching ignores case, so "HTTPS" also gets null.
 */
private fun selectURLStreamHandler(protocol: String?): URLStreamHandler? {
    return when (protocol?.lowercase(Locale.ENGLISH)) {
        "http", "https", "ftp", "file", "jar" -> {
            null
        }

        else -> {
            // unknown protocols get a handler that cannot open connections
            DummyURLStreamHandler
        }
    }
}


fun URL.join(spec: String): URL {
    // return early for data(!) protocol
    if (this.protocol == "data") {
        return spec.toURL()
    }

    if (!spec.hasProtocol()) {
        return URL(this, spec, null)
    }

    // return a new URL
    return spec.toURL()
}

/**
 * Strips the default port (80 for http, 443 for https, 21 for ftp) from the URL
 * - file and jar URLs lose any port
 */
fun URL.stripDefaultPort(): URL {
    val port: Int = port
    // -1 means no explicit port, so nothing needs to be stripped.
    if (port != -1) {
        when (protocol) {
            "http" -> if (port != 80) return this
            "https" -> if (port != 443) return this
            "ftp" -> if (port != 21) return this
            "file" -> {}
            "jar" -> {}
            else -> return this
        }

        // --> reconstruct
        val path: String = path ?: ""
        val query = query?.let { "?$it" } ?: ""
        val ref = ref?.let { "#$it" } ?: ""
        return URL(protocol, host, -1, path + query + ref, selectURLStreamHandler(protocol))
    }

    return this
}

fun String.urlJoin(spec: String): String {
    // keep data uri
    if (startsWith("data:", ignoreCase = true)) return spec
    // add rootUrl to url-path
    if (spec.hasNoProtocol()) return try {
        // If the base is malformed, the spec is returned unchanged.
        URL(toURL(), spec).toExternalForm()
    } catch (e: MalformedURLException) {
        e.printStackTrace()
        spec
    }
    // set current url
    return spec
}

fun String.uriJoin(spec: String): Uri {
    // keep data uri
    if (startsWith("data:", ignoreCase = true)) return Uri.parse(spec)
    // add rootUrl to url-path
    if (spec.hasNoProtocol()) return try {
        Uri.parse(URL(toURL(), spec).toExternalForm())
    } catch (e: MalformedURLException) {
        e.printStackTrace()
        Uri.parse(spec)
    }
    // set current url
    return Uri.parse(spec)
}

/**
 * There is no base URL, so a relative spec throws MalformedURLException.
 */
fun String.toURL(): URL {
    // use this method only for full specified URLs!
    return URL(null as URL?, this, selectURLStreamHandler(getProtocol()))
}

fun String.toUri(): Uri {
    return Uri.parse(this)
}

public fun Uri.appendQueryParameter(key: String, value: String): Uri {
    return buildUpon().appendQueryParameter(key, value).build()
}

public fun String.appendQueryParameter(key: String, value: String): String {
    return Uri.parse(this).appendQueryParameter(key, value).toString()
}

/**
 * Checks for protocol in the given URL/URI
 */
fun String.hasNoProtocol(): Boolean = !hasProtocol()

/**
 * Checks for protocol in the given URL/URI
 * - this is the base for [getProtocol]
 */
fun String.hasProtocol(): Boolean {
    // TODO: write tests

    val cs = this
    var length = cs.length
    // Trims leading and trailing characters up to and including space, so " http:x " still counts
    // as having a protocol.
    while (length > 0 && cs[length - 1] <= ' ') length--
    var first = 0
    while (first < length && cs[first] <= ' ') first++

    if (cs.regionMatches(first, "url:", 0, 4, ignoreCase = true)) {
        first += "url:".length
    }

    // A leading '#' is a fragment-only reference and has no protocol.
    if (first < this.length && cs[first] == '#') {
        return false
    }

    var i = first
    while (i < length) {
        when (cs[i]) {
            ':' -> {
                // A scheme must start with a letter, so ":x" and "1a:x" have no protocol.
                if (first == i || !cs[first].isLetter()) {
                    break
                }
                for (j in first + 1 until i) {
                    val c = cs[j]
                    // After the first letter, only letters, digits, '.', '+' and '-' may appear
                    // before the colon.
                    if (!c.isLetterOrDigit() && c != '.' && c != '+' && c != '-') {
                        return false
                    }
                }
                return true
            }

            '/' -> {
                // A slash before any colon makes this a path, e.g. "a/b:c" has no protocol.
                break
            }
        }
        i++
    }

    return false
}

/**
 * Returns the protocol of the given URL/URI, or null if it has none
 */
private fun String.getProtocol(): String? {
    // TODO: write tests

    val cs = this
    var length = cs.length
    while (length > 0 && cs[length - 1] <= ' ') length--
    var first = 0
    while (first < length && cs[first] <= ' ') first++

    if (cs.regionMatches(first, "url:", 0, 4, ignoreCase = true)) {
        first += "url:".length
    }

    // This follows the same rules as hasProtocol, so both always agree.
    if (first < this.length && cs[first] == '#') {
        return null
    }

    var i = first
    while (i < length) {
        when (cs[i]) {
            ':' -> {
                if (first == i || !cs[first].isLetter()) {
                    break
                }
                for (j in first + 1 until i) {
                    val c = cs[j]
                    if (!c.isLetterOrDigit() && c != '.' && c != '+' && c != '-') {
                        return null
                    }
                }

                return cs.substring(first, i)
            }

            '/' -> {
                break
            }
        }
        i++
    }

    return null
}

object HttpClientUtils {
    fun interface OnTestConnectionResultListener {
        fun onTestConnectionResult(success: Boolean, errorCode: Int, exception: Throwable?)
    }
}
