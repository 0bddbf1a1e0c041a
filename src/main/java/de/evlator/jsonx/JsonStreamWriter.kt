/*
 * Writes JSON text step by step to a Writer, or to an OutputStream wrapped as UTF-8, and uses a
 * stack of byte state codes to reject calls that would produce invalid JSON. beginObject and
 * beginArray push a scope and endObject and endArray pop it. Every call that emits a value first
 * goes through the private value(), which writes the needed comma or colon and advances the
 * innermost scope's state. name() leaves its object in a state where only a value may follow, and
 * slot 0 of the stack tracks the document itself, so only one top-level value is allowed until
 * reset. Each failing state check throws JsonExpectException before that call writes anything.
 */
package de.evlator.jsonx

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Formatter
import java.util.Locale

/**
 * With checkScope false, close() skips its completeness check; the per-call state checks stay
 * active either way.
 */
class JsonStreamWriter @JvmOverloads constructor(writer: Writer, checkScope: Boolean = true) : JsonWriter, Closeable {
    private val mWriter: Writer = writer
    /**
     * Scope state stack indexed by mScopeDepth. Slot 0 holds the document state (empty, written or
     * closed) and deeper slots hold object or array states. It starts with room for four levels.
     */
    private var mScope = byteArrayOf(SCOPE_EMPTY_DOCUMENT, 0, 0, 0)
    private val mCheckScope: Boolean = checkScope
    /**
     * Index of the innermost open scope; 0 means no object or array is open. Object and array
     * states never appear in slot 0, so endObject and endArray cannot pop below it.
     */
    private var mScopeDepth = 0

    /**
     * Encodes all output as UTF-8, and close() closes the wrapping writer and with it the given
     * stream.
     */
    @JvmOverloads
    constructor (output: OutputStream, checkScope: Boolean = true) : this(OutputStreamWriter(output, Charsets.UTF_8), checkScope)

    @Throws(IOException::class)
    override fun close() =
        if (mScope[0] == SCOPE_CLOSED) {
            // OK, bereits geschlossen
        } else {
            // The error is built before the writer is closed but thrown only afterwards. An
            // unfinished document, with an open scope or no top-level value yet, therefore still
            // releases the writer and marks the state closed.
            val e = if (mCheckScope && (mScopeDepth > 0 || mScope[0] != SCOPE_DOCUMENT_WRITTEN)) {
                IOException(JsonExpectException())
            } else {
                null
            }
            // Dropping the cached Formatter means a later formatter() call builds a new one around
            // mWriter.
            mFormatter = null
            // The finally marks the document closed even if closing the writer throws, so a
            // repeated close() returns at once.
            try {
                // Writer freigeben
                mWriter.close()
            } finally {
                // Scope schließen
                mScope[0] = SCOPE_CLOSED
            }
            if (e == null) {
                // alles OK
            } else {
                throw e
            }
        }

    /**
     * Grows the stack by four slots whenever the new depth reaches its size; for example, pushing
     * to depth 4 copies the 4-slot array into 8 slots.
     */
    private fun push(scope: Byte) {
        mScopeDepth++
        if (mScopeDepth == mScope.size) {
            mScope = mScope.copyOf(mScopeDepth + 4)
        }
        mScope[mScopeDepth] = scope
    }

    /**
     * Rejects the same states that value() rejects: closed, an object still waiting for its first
     * name, a finished document, and an object whose last pair is complete.
     */
    @Throws(IOException::class, JsonException::class)
    override fun beginObject() =
        if (mScope[mScopeDepth].let { it != SCOPE_CLOSED && it != SCOPE_EMPTY_OBJECT && it != SCOPE_DOCUMENT_WRITTEN && it != SCOPE_NAME_VALUE_DELIMITER_WRITTEN }) {
            // value() must run before push so the separator and state change apply to the
            // enclosing scope, not the new one; for example, inside an array that already holds
            // one element it writes the comma before the brace.
            value()
            push(SCOPE_EMPTY_OBJECT)
            mWriter.write(JsonConstants.OBJECT_OPEN, 0, 1)
            this
        } else {
            // ungültige Aktion in diesem Kontext
            throw JsonExpectException()
        }

    @Throws(IOException::class, JsonException::class)
    override fun name(name: String): JsonStreamWriter {
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_OBJECT -> {
                // OK
            }

            // A pair was already completed, so the comma separates it from this one.
            SCOPE_NAME_VALUE_DELIMITER_WRITTEN -> {
                mWriter.write(JsonConstants.COMMA, 0, 1)
            }

            else -> {
                // ungültige Aktion in diesem Kontext
                throw JsonExpectException()
            }
        }

        // Set before the name is written so the next value() emits the colon; string(name) itself
        // does not touch the state.
        mScope[mScopeDepth] = SCOPE_VALUE_EXPECTED
        string(name)
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun endObject() =
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_OBJECT, SCOPE_NAME_VALUE_DELIMITER_WRITTEN -> {
                // Popping returns focus to the parent, whose state value() already advanced when
                // the object was opened.
                mScopeDepth--
                mWriter.write(JsonConstants.OBJECT_CLOSE, 0, 1)
                this
            }

            else -> {
                // ungültige Aktion in diesem Kontext
                throw JsonExpectException()
            }
        }

    @Throws(IOException::class, JsonException::class)
    override fun beginArray() =
        if (mScope[mScopeDepth].let { it != SCOPE_CLOSED && it != SCOPE_EMPTY_OBJECT && it != SCOPE_DOCUMENT_WRITTEN && it != SCOPE_NAME_VALUE_DELIMITER_WRITTEN }) {
            value()
            push(SCOPE_EMPTY_ARRAY)
            mWriter.write(JsonConstants.ARRAY_OPEN, 0, 1)
            this
        } else {
            // ungültige Aktion in diesem Kontext
            throw JsonExpectException()
        }

    /**
     * Accepts an empty array or one with elements; as with objects, the parent's state was updated
     * when the array opened.
     */
    @Throws(IOException::class, JsonException::class)
    override fun endArray() =
        when (mScope[mScopeDepth]) {
            SCOPE_EMPTY_ARRAY, SCOPE_VALUE_WRITTEN -> {
                mScopeDepth--
                if (mScope[mScopeDepth] == SCOPE_VALUE_EXPECTED) {
                    mScope[mScopeDepth] = SCOPE_NAME_VALUE_DELIMITER_WRITTEN
                }
                mWriter.write(JsonConstants.ARRAY_CLOSE, 0, 1)
                this
            }

            else -> {
                // ungültige Aktion in diesem Kontext
                throw JsonExpectException()
            }
        }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Boolean, typeSafe: Boolean): JsonStreamWriter {
        value()
        // typeSafe writes the full literal of 4 or 5 chars; otherwise one char of the short form
        // from JsonConstants is written.
        if (typeSafe) {
            if (value) {
                mWriter.write(JsonConstants.BOOLEAN_TRUE_LONG, 0, 4)
            } else {
                mWriter.write(JsonConstants.BOOLEAN_FALSE_LONG, 0, 5)
            }
        } else {
            mWriter.write(if (value) JsonConstants.BOOLEAN_TRUE else JsonConstants.BOOLEAN_FALSE, 0, 1)
        }
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Int): JsonStreamWriter {
        value()
        mWriter.write(value.toString(radix = 10))
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Long): JsonStreamWriter {
        value()
        mWriter.write(value.toString(radix = 10))
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Float): JsonStreamWriter {
        // The check comes before value(), so a NaN or infinite number leaves both state and output
        // unchanged.
        if (value.isNaN() || value.isInfinite()) {
            // ungültiger Wert
            throw JsonExpectException()
        }
        value()
        mWriter.write(value.toString())
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: Double): JsonStreamWriter {
        if (value.isNaN() || value.isInfinite()) {
            // ungültiger Wert
            throw JsonExpectException()
        }
        value()
        mWriter.write(value.toString())
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun value(value: String?): JsonStreamWriter {
        value()

        // A null string writes the 4-char null literal instead of a quoted string.
        if (value == null) {
            mWriter.write(JsonConstants.NULL, 0, 4)
        } else {
            string(value)
        }
        return this
    }

    @Throws(IOException::class, JsonException::class)
    override fun nullValue(): JsonStreamWriter {
        value()
        mWriter.write(JsonConstants.NULL, 0, 4)
        return this
    }

    /**
     * Central transition step. In an array with elements it writes a comma. After a name it writes
     * the colon and marks the pair complete. A fresh array moves to having an element, and an
     * empty document moves to written so no second top-level value is accepted. Any other state
     * throws.
     */
    @Throws(IOException::class, JsonException::class)
    private fun value() = when (mScope[mScopeDepth]) {
        SCOPE_VALUE_WRITTEN -> {
            mWriter.write(JsonConstants.COMMA, 0, 1)
        }

        SCOPE_VALUE_EXPECTED -> {
            mScope[mScopeDepth] = SCOPE_NAME_VALUE_DELIMITER_WRITTEN
            mWriter.write(JsonConstants.COLON, 0, 1)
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

    /**
     * Writes the string quoted and escaped, copying each run of characters that needs no escape in
     * a single write. l marks the start of the pending unescaped run and i the character being
     * checked.
     */
    @Throws(IOException::class)
    private fun string(string: String) {
        var i = 0
        var l = 0
        val length = string.length
        mWriter.write(JsonConstants.QUOTE, 0, 1)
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
                            mWriter.write(string, l, i - l)
                            l = i + 1
                        } else {
                            l++
                        }
                        // The null locale applies no localization, and the Formatter appends
                        // straight to mWriter.
                        formatter().format(null as Locale?, "\\u%04x", c.code)
                    }
                    i++
                    continue
                }
            }

            // Writes the pending run string[l, i) and moves l past the escaped char. For the input
            // a"b, at i=1 it writes a, sets l to 2 and writes the quote escape; the block after
            // the loop then writes b.
            if (l != i) {
                mWriter.write(string, l, i - l)
                l = i + 1
            } else {
                l++
            }
            mWriter.write(d, 0, d.size)
            i++
        }

        // Writes the trailing run, or the whole string when nothing needed escaping.
        if (l != i) {
            mWriter.write(string, l, i - l)
        }
        mWriter.write(JsonConstants.QUOTE, 0, 1)
    }

    /**
     * Only resets the state stack; it writes nothing and leaves the writer as it is.
     */
    override fun reset(): JsonStreamWriter {
        mScope[0] = SCOPE_EMPTY_DOCUMENT
        mScopeDepth = 0
        return this
    }

    private var mFormatter: Formatter? = null

    /**
     * Created on the first control-character escape and reused after that.
     */
    private fun formatter() = mFormatter ?: Formatter(mWriter, null).also { mFormatter = it }

    // Zustände eines Scopes
    private companion object {
        /**
         * No state code is 0, so zero-filled slots from a grown stack match none of them.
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
