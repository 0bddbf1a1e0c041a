/*
 * Builds JSON text in a StringBuilder, guarding each call with the same scope-state stack as the
 * stream writer. Begin methods push a scope and end methods pop it. Every value goes through the
 * private value(), which adds the comma or colon and advances the innermost state. toString()
 * returns the accumulated text, and reset() clears both state and buffer so the instance can build
 * another document. close() releases nothing; it only checks completeness and marks the state
 * closed.
 */
package de.evlator.jsonx

import java.io.Closeable
import java.io.IOException
import java.util.Formatter
import java.util.Locale

/**
 * The builder is appended to, so passing one that already has content puts the JSON after it;
 * checkScope only affects close().
 */
class JsonStringer @JvmOverloads constructor(builder: StringBuilder = StringBuilder(), checkScope: Boolean = true) : JsonWriter, Closeable {
    private val mBuilder: StringBuilder = builder
    /**
     * Slot 0 holds the document state and deeper slots hold object or array states, indexed by
     * mScopeDepth.
     */
    private var mScope = byteArrayOf(SCOPE_EMPTY_DOCUMENT, 0, 0, 0)
    private val mCheckScope: Boolean = checkScope
    /**
     * 0 when no object or array is open. endObject and endArray never match in slot 0, which keeps
     * the depth from going negative.
     */
    private var mScopeDepth = 0

    @Throws(IOException::class)
    override fun close() =
        if (mScope[0] == SCOPE_CLOSED) {
            // OK, bereits geschlossen
        } else {
            // With checkScope set, an open scope or a missing top-level value is reported. This
            // happens only after the state is already marked closed, so a second close() returns
            // quietly.
            val e = if (mCheckScope && (mScopeDepth > 0 || mScope[0] != SCOPE_DOCUMENT_WRITTEN)) {
                IOException(JsonExpectException())
            } else {
                null
            }
            mFormatter = null
            // Scope schließen
            mScope[0] = SCOPE_CLOSED
            if (e == null) {
                // alles OK
            } else {
                throw e
            }
        }

    /**
     * Reaching the array size grows it by four; for example, depth 4 turns the 4-slot array into 8
     * slots.
     */
    private fun push(scope: Byte) {
        mScopeDepth++
        if (mScopeDepth == mScope.size) {
            mScope = mScope.copyOf(mScopeDepth + 4)
        }
        mScope[mScopeDepth] = scope
    }

    @Throws(JsonException::class)
    override fun beginObject() =
        if (mScope[mScopeDepth].let { it != SCOPE_CLOSED && it != SCOPE_EMPTY_OBJECT && it != SCOPE_DOCUMENT_WRITTEN && it != SCOPE_NAME_VALUE_DELIMITER_WRITTEN }) {
            // Runs against the enclosing scope before the push, appending any comma or colon the
            // parent needs.
            value()
            push(SCOPE_EMPTY_OBJECT)
            mBuilder.append(JsonConstants.OBJECT_OPEN)
            this
        } else {
            // ungültige Aktion in diesem Kontext
            throw JsonExpectException()
        }

    @Throws(JsonException::class)
    override fun name(name: String): JsonStringer {
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_OBJECT -> {
                // OK
            }

            // Appends a comma before every pair after the first.
            SCOPE_NAME_VALUE_DELIMITER_WRITTEN -> {
                mBuilder.append(JsonConstants.COMMA)
            }

            else -> {
                // ungültige Aktion in diesem Kontext
                throw JsonExpectException()
            }
        }

        // The colon is left to value(), which sees this state and completes the pair.
        mScope[mScopeDepth] = SCOPE_VALUE_EXPECTED
        string(name)
        return this
    }

    @Throws(JsonException::class)
    override fun endObject() =
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_OBJECT, SCOPE_NAME_VALUE_DELIMITER_WRITTEN -> {
                // The parent was already advanced by value() when the object opened, so it needs
                // no update here.
                mScopeDepth--
                mBuilder.append(JsonConstants.OBJECT_CLOSE)
                this
            }

            else -> {
                // ungültige Aktion in diesem Kontext
                throw JsonExpectException()
            }
        }

    @Throws(JsonException::class)
    override fun beginArray() =
        if (mScope[mScopeDepth].let { it != SCOPE_CLOSED && it != SCOPE_EMPTY_OBJECT && it != SCOPE_DOCUMENT_WRITTEN && it != SCOPE_NAME_VALUE_DELIMITER_WRITTEN }) {
            value()
            push(SCOPE_EMPTY_ARRAY)
            mBuilder.append(JsonConstants.ARRAY_OPEN)
            this
        } else {
            // ungültige Aktion in diesem Kontext
            throw JsonExpectException()
        }

    @Throws(JsonException::class)
    override fun endArray() =
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_ARRAY, SCOPE_VALUE_WRITTEN -> {
                mScopeDepth--
                if (mScope[mScopeDepth] == SCOPE_VALUE_EXPECTED) {
                    mScope[mScopeDepth] = SCOPE_NAME_VALUE_DELIMITER_WRITTEN
                }
                mBuilder.append(JsonConstants.ARRAY_CLOSE)
                this
            }

            else -> {
                // ungültige Aktion in diesem Kontext
                throw JsonExpectException()
            }
        }

    @Throws(JsonException::class)
    override fun value(value: Boolean, typeSafe: Boolean): JsonStringer {
        value()
        if (typeSafe) {
            if (value) {
                mBuilder.append(JsonConstants.BOOLEAN_TRUE_LONG)
            } else {
                mBuilder.append(JsonConstants.BOOLEAN_FALSE_LONG)
            }
        } else {
            // With typeSafe false, one of the one-char short forms is appended.
            mBuilder.append(if (value) JsonConstants.BOOLEAN_TRUE else JsonConstants.BOOLEAN_FALSE)
        }
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Int): JsonStringer {
        value()
        // StringBuilder.append(Int) gives decimal text, e.g. -12.
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Long): JsonStringer {
        value()
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Float): JsonStringer {
        // Rejected before value(), so an invalid number changes neither state nor buffer.
        if (value.isNaN() || value.isInfinite()) {
            // ungültiger Wert
            throw JsonExpectException()
        }
        value()
        // Uses the Float string form; for example, 1e10f is appended as 1.0E10.
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: Double): JsonStringer {
        if (value.isNaN() || value.isInfinite()) {
            // ungültiger Wert
            throw JsonExpectException()
        }
        value()
        mBuilder.append(value)
        return this
    }

    @Throws(JsonException::class)
    override fun value(value: String?): JsonStringer {
        value()

        if (value == null) {
            mBuilder.append(JsonConstants.NULL)
        } else {
            string(value)
        }
        return this
    }

    @Throws(JsonException::class)
    override fun nullValue(): JsonStringer {
        value()
        mBuilder.append(JsonConstants.NULL)
        return this
    }

    /**
     * Chooses the separator: a comma between array elements, a colon after a name, and nothing for
     * the first array element or the single top-level value. Any other state throws.
     */
    @Throws(JsonException::class)
    private fun value() {
        when (mScope[mScopeDepth]) {
            SCOPE_VALUE_WRITTEN -> {
                mBuilder.append(JsonConstants.COMMA)
            }

            SCOPE_VALUE_EXPECTED -> {
                mScope[mScopeDepth] = SCOPE_NAME_VALUE_DELIMITER_WRITTEN
                mBuilder.append(JsonConstants.COLON)
            }

            SCOPE_EMPTY_ARRAY -> {
                mScope[mScopeDepth] = SCOPE_VALUE_WRITTEN
            }

            SCOPE_EMPTY_DOCUMENT -> {
                mScope[mScopeDepth] = SCOPE_DOCUMENT_WRITTEN
            }

            else -> {
                // ungültige Aktion in diesem Kontext
                throw JsonExpectException()
            }
        }
    }

    /**
     * Escapes and quotes the string, appending each unescaped run in one call. l is the run start
     * and i the current index. append here takes start and end indices rather than a length.
     */
    private fun string(string: String) {
        var i = 0
        var l = 0
        val length = string.length
        // Platz für Anführungszeichen
        mBuilder.ensureCapacity(mBuilder.length + length + 2)
        mBuilder.append(JsonConstants.QUOTE)
        while (i < length) {
            val c = string[i]
            var d: CharArray? = null
            when (c) {
                '"' -> {
                    d = JsonConstants.CHAR_QUOTE
                }

                '\\' -> {
                    d = JsonConstants.CHAR_BACKSLASH
                }

                '\n' -> {
                    // Newline
                    d = JsonConstants.CHAR_NEWLINE
                }

                '\r' -> {
                    // Return
                    d = JsonConstants.CHAR_RETURN
                }

                '\t' -> {
                    // Tab
                    d = JsonConstants.CHAR_TAB
                }

                '\u2028' -> {
                    // Line separator
                    d = JsonConstants.CHAR_LINE_SEPARATOR
                }

                '\u2029' -> {
                    // Paragraph Sparator
                    d = JsonConstants.CHAR_PARAGRAPH_SEPARATOR
                }

                '\u000C' -> {
                    // Page break
                    d = JsonConstants.CHAR_FORM_FEED
                }

                '\b' -> {
                    // Backspace
                    d = JsonConstants.CHAR_BACKSPACE
                }

                else -> {
                    if (c <= '\u001f') {
                        // Hex ASCII Zeichencode (\u0000 bis \u001F, alle nicht nutzbar)
                        if (l != i) {
                            mBuilder.append(string, l, i)
                            l = i + 1
                        } else {
                            l++
                        }
                        formatter().format(null as Locale?, "\\u%04x", c.code)
                    }
                    i++
                    continue
                }
            }

            // For a tab inside x<tab>y, at i=1 it appends x, sets l to 2 and appends the tab
            // escape; the block after the loop then appends y.
            if (l != i) {
                mBuilder.append(string, l, i)
                l = i + 1
            } else {
                l++
            }
            mBuilder.append(d, 0, d.size)
            i++
        }

        // Appends whatever unescaped run remains, or the whole input if no escape occurred.
        if (l != i) {
            mBuilder.append(string, l, i)
        }
        mBuilder.append(JsonConstants.QUOTE)
    }

    /**
     * Clears the text as well as the state, so earlier output is gone after reset.
     */
    override fun reset(): JsonStringer {
        mScope[0] = SCOPE_EMPTY_DOCUMENT
        mScopeDepth = 0
        mBuilder.setLength(0)
        return this
    }

    /**
     * Returns the text so far, which is complete JSON only once the top-level value is written and
     * every scope is closed.
     */
    override fun toString() = mBuilder.toString()

    private var mFormatter: Formatter? = null

    /**
     * Formatter created on first use that appends straight into mBuilder and is reused for each
     * control-character escape.
     */
    private fun formatter() = mFormatter ?: Formatter(mBuilder, null).also { mFormatter = it }

    // Zustände eines Scopes
    private companion object {
        /**
         * No state code is 0, so zero-filled slots of a grown stack never match a state.
         */
        const val SCOPE_CLOSED: Byte = 1
        const val SCOPE_VALUE_EXPECTED: Byte = 2
        const val SCOPE_EMPTY_ARRAY: Byte = 3
        const val SCOPE_EMPTY_DOCUMENT: Byte = 4
        const val SCOPE_EMPTY_OBJECT: Byte = 5
        const val SCOPE_VALUE_WRITTEN: Byte = 6
        const val SCOPE_DOCUMENT_WRITTEN: Byte = 7
        const val SCOPE_NAME_VALUE_DELIMITER_WRITTEN: Byte = 8
    }
}
