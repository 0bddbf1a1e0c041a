/*
 * Shared char arrays for JSON punctuation, literals and escape sequences. They are exposed as JVM
 * fields so Java writers read them directly. The arrays are mutable and shared by every writer, so
 * no caller may change their contents.
 */
package de.evlator.jsonx

/**
 * The chars JsonStreamWriter and JsonStringer write, as arrays so they go out without a copy.
 */
object JsonConstants {
    @JvmField val OBJECT_OPEN = charArrayOf('{')
    @JvmField val OBJECT_CLOSE = charArrayOf('}')
    @JvmField val ARRAY_OPEN = charArrayOf('[')
    @JvmField val ARRAY_CLOSE = charArrayOf(']')
    @JvmField val COMMA = charArrayOf(',')
    @JvmField val COLON = charArrayOf(':')
    @JvmField val QUOTE = charArrayOf('"')
    @JvmField val NULL = "null".toCharArray()
    // the one-char short form of a boolean
    @JvmField val BOOLEAN_TRUE = charArrayOf('1')
    @JvmField val BOOLEAN_FALSE = charArrayOf('0')
    /**
     * The full JSON literals, as opposed to the one-char forms above.
     */
    @JvmField val BOOLEAN_TRUE_LONG = "true".toCharArray()
    @JvmField val BOOLEAN_FALSE_LONG = "false".toCharArray()
    /**
     * Escape sequences written in place of chars a JSON string cannot hold raw. Each array holds
     * the backslash sequence itself, not the char it replaces.
     */
    @JvmField val CHAR_BACKSLASH = "\\\\".toCharArray()
    @JvmField val CHAR_BACKSPACE = "\\b".toCharArray()
    @JvmField val CHAR_FORM_FEED = "\\f".toCharArray()
    @JvmField val CHAR_LINE_SEPARATOR = "\\u2028".toCharArray()
    @JvmField val CHAR_NEWLINE = "\\n".toCharArray()
    @JvmField val CHAR_PARAGRAPH_SEPARATOR = "\\u2029".toCharArray()
    @JvmField val CHAR_QUOTE = "\\\"".toCharArray()
    @JvmField val CHAR_RETURN = "\\r".toCharArray()
    @JvmField val CHAR_TAB = "\\t".toCharArray()
}
