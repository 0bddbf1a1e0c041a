/*
 * A pull parser for JSON text that reads characters through a fixed-size buffer and hands out one
 * token at a time. peek reads the next token according to the scope on top of a byte stack, caches
 * it in mToken and puts its text in mValue. The begin, end, opt and nextName methods check that
 * cached token and clear it to move on, while skipValue and the optBegin methods can consume a
 * whole value. The number, string and literal readers refill through fillBuffer, which shifts
 * unread characters to the front of the buffer, so any saved buffer index must be used up before
 * it runs. One top-level value is read, and close checks that only whitespace follows it before
 * closing the reader.
 */
package de.evlator.jsonx

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader

// scope values: 1 closed, 2 name read, 3 array start, 4 document start, 5 object start,
// 6 inside array, 7 after top-level value, 8 inside object
// token values: 0 none, 1 begin array, 2 begin object, 3 boolean, 4 end array,
// 5 end of document, 6 end object, 7 name, 8 null, 9 number, 10 string
class JsonReader @JvmOverloads constructor(reader: Reader, bufferSize: Int = 4 * 1024, var checkTrailingData: Boolean = true) : Closeable {

    /**
     * Source of all characters; close() closes it.
     */
    private val mReader: Reader = reader
    /**
     * Stack of scope codes, with the document entry at index 0 and one entry per open container;
     * it starts at document start, with room for three nested levels before push grows it.
     */
    private var mScope: ByteArray = byteArrayOf(4, 0, 0, 0)
    /**
     * Index of the current scope in mScope; push raises it and a closing bracket or brace lowers
     * it.
     */
    private var mScopeDepth: Int = 0
    /**
     * Characters from mBufferPosition up to mBufferSize are read but not yet consumed; the
     * capacity is fixed by bufferSize.
     */
    private val mBuffer: CharArray = CharArray(bufferSize)
    private var mBufferPosition: Int = 0
    private var mBufferSize: Int = 0
    private val mStringPool: StringPool = StringPool()

    /**
     * When true, the value readers still check and consume input but leave mValue and
     * mValueBoolean unchanged; skipValue and close set it.
     */
    private var mSkipping: Boolean = false
    /**
     * Token already peeked but not consumed, or 0 when the next peek must read from input; the
     * public methods reset it to 0 to advance.
     */
    private var mToken: Int = 0
    /**
     * Text of the last name or scalar: the literal text for booleans and numbers, decoded text for
     * strings and names, and null for the null literal and for an empty string.
     */
    private var mValue: String? = null
    /**
     * Flag of the last boolean literal; optBoolean returns it for token 3.
     */
    private var mValueBoolean: Boolean = false

    /**
     * Decodes the stream as UTF-8 and uses the default buffer size.
     */
    @JvmOverloads
    constructor(input: InputStream, checkTrailingData: Boolean = true) : this(InputStreamReader(input, Charsets.UTF_8), checkTrailingData = checkTrailingData)
    /**
     * Reads the string in memory with the default buffer size.
     */
    @JvmOverloads
    constructor(input: String, checkTrailingData: Boolean = true) : this(StringReader(input),    checkTrailingData = checkTrailingData)

    /**
     * Acts only if the current scope is not 1; afterwards it is 1, and peek throws IOException.
     * With checkTrailingData it requires a complete top-level value (depth 0, scope 7) followed
     * only by whitespace. A failed check is recorded, the reader is still closed and the scope
     * marked, and only then is the recorded exception thrown.
     */
    override fun close() {
        if (mScope[mScopeDepth].toInt() != 1) {
            var exception: IOException? = null

            if (checkTrailingData) {
                if ((mScopeDepth <= 0) && (mScope[0].toInt() == 7)) {
                    try {
                        // peek must not overwrite mValue while probing for trailing input; end of
                        // input yields token 5, and any other character means extra data.
                        mSkipping = true
                        if (peek() != 5) {
                            exception = IOException(MalformedJsonException())
                        }
                    } catch (e: JsonException) {
                        exception = IOException(e)
                    } finally {
                        mSkipping = false
                    }
                } else {
                    // Closing before the top-level value is complete, for example inside an open
                    // array, counts as an expectation failure.
                    exception = IOException(JsonExpectException())
                }
            }

            try {
                // The reader is closed and the scope marked even if the trailing check failed or
                // close itself throws.
                mReader.close()
            } finally {
                mScope[mScopeDepth] = 1
            }

            if (exception != null) {
                throw exception
            }
        }
    }

    /**
     * Moves unread characters to the front of mBuffer, then reads as many as fit after them. Any
     * buffer index saved before the call no longer points at the same text afterwards. Returns
     * true only when new characters arrived; a read of zero characters also returns false.
     */
    private fun fillBuffer(): Boolean {
        // Example: with position 4090 and size 4096, the six unread characters move to indices 0
        // to 5 and the read fills from index 6.
        if (mBufferSize != mBufferPosition) {
            mBuffer.copyInto(mBuffer, 0, mBufferPosition, mBufferSize)
            mBufferSize -= mBufferPosition
        } else {
            mBufferSize = 0
        }

        mBufferPosition = 0

        val count = mReader.read(mBuffer, mBufferSize, mBuffer.size - mBufferSize)

        if (count < 0) {
            // End of input is a normal result only while the top-level value is still being read
            // (scope 4). Anywhere else it throws JsonEOFException, which peek in scope 7 treats as
            // the clean end of the document.
            if (mScope[mScopeDepth].toInt() != 4) {
                throw JsonEOFException()
            }

            return false
        } else if (count > 0) {
            mBufferSize += count
            return true
        } else {
            return false
        }
    }

    /**
     * Skips the four JSON whitespace characters, then consumes and returns the first other
     * character.
     */
    private fun nextNonWhitespace(): Char {
        var c: Char

        do {
            if (mBufferPosition >= mBufferSize) {
                if (!fillBuffer()) {
                    // An empty input ends up here: peek at document start finds no character at
                    // all.
                    throw MalformedJsonException()
                }
            }

            c = mBuffer[mBufferPosition++]
        } while ((c == '\t') || (c == '\n') || (c == '\r') || (c == ' '))

        return c
    }

    /**
     * Returns the cached token, or reads the next one according to the current scope and caches
     * it. The scope byte is updated as part of reading, so repeated peek calls without consuming
     * read the input only once.
     */
    fun peek(): Int {
        if (mToken != 0) {
            return mToken
        }

        // Depth is captured first because nextValue may push a new scope, and the updates below
        // must change the enclosing scope, not the pushed one.
        val depth = mScopeDepth

        when (mScope[depth].toInt()) {
            3 -> {
                return nextInArray(true)
            }
            6 -> {
                return nextInArray(false)
            }
            2 -> {
                // After a name the scope becomes 8 before the value is read, so the next peek in
                // this object expects a comma or a closing brace.
                mScope[depth] = 8
                return nextValue()
            }
            5 -> {
                return nextInObject(true)
            }
            8 -> {
                return nextInObject(false)
            }
            7 -> {
                // The scope is no longer 4, so end of input makes fillBuffer throw
                // JsonEOFException, and that exception becomes the end-of-document token.
                try {
                    // only whitespace may follow the top-level value
                    nextNonWhitespace()
                    throw MalformedJsonException()
                } catch (ex: JsonEOFException) {
                    // end of input
                    mToken = 5
                    return 5
                }
            }
            4 -> {
                // Example: for [1] the value read here pushes scope 3 at depth 1, while scope 0
                // becomes 7. After the matching ']' pops back to depth 0, the next peek checks for
                // trailing data.
                val value = nextValue()
                mScope[depth] = 7
                when (value) {
                    1, 2, 3, 8, 9, 10 -> {
                        return value
                    }
                    else -> {
                        throw MalformedJsonException()
                    }
                }
            }
            1 -> {
                // Scope 1 is set only by close, so reading after close fails here.
                throw IOException()
            }
            else -> {
                throw MalformedJsonException()
            }
        }
    }

    /**
     * Reads one value starting at the next non-whitespace character, then sets mToken and returns
     * it. A container only pushes its start scope; later peek calls read its contents.
     */
    private fun nextValue(): Int {
        val token: Int

        when (val c = nextNonWhitespace()) {
            '-', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' -> {
                // Steps back so that nextNumber sees the sign or first digit itself.
                mBufferPosition--
                nextNumber()
                token = 9
            }
            '"' -> {
                nextString()
                token = 10
            }
            '{' -> {
                push(5)
                token = 2
            }
            '[' -> {
                push(3)
                token = 1
            }
            't' -> {
                nextBooleanTrue()
                token = 3
            }
            'f' -> {
                nextBooleanFalse()
                token = 3
            }
            'n' -> {
                nextNull()
                token = 8
            }
            else -> {
                throw MalformedJsonException()
            }
        }

        mToken = token
        return token
    }

    /**
     * Example: with the initial four-entry stack, a push at depth 3 makes the depth 4, which
     * equals the size, so the stack grows to eight entries before the new scope is stored.
     */
    private fun push(scope: Byte) {
        mScopeDepth++

        if (mScopeDepth == mScope.size) {
            mScope = mScope.copyOf(mScopeDepth + 4)
        }

        mScope[mScopeDepth] = scope
    }

    /**
     * Called after the leading 't' was consumed. It needs the next three characters in the buffer
     * and keeps refilling while fillBuffer returns true until they are there.
     */
    private fun nextBooleanTrue() {
        if (mBufferPosition + 3 > mBufferSize) {
            var ok = false

            while (fillBuffer()) {
                if (mBufferPosition + 3 <= mBufferSize) {
                    ok = true
                    break
                }
            }

            if (!ok) {
                throw MalformedJsonException()
            }
        }

        if (mBuffer[mBufferPosition + 0] != 'r') throw MalformedJsonException()
        if (mBuffer[mBufferPosition + 1] != 'u') throw MalformedJsonException()
        if (mBuffer[mBufferPosition + 2] != 'e') throw MalformedJsonException()

        mBufferPosition += 3

        // The literal is consumed even while skipping, but it is stored only when the value is
        // wanted.
        if (!mSkipping) {
            mValue = "true"
            mValueBoolean = true
        }
    }

    /**
     * Same scheme as nextBooleanTrue, for the four characters after the leading 'f'.
     */
    private fun nextBooleanFalse() {
        if (mBufferPosition + 4 > mBufferSize) {
            var ok = false

            while (fillBuffer()) {
                if (mBufferPosition + 4 <= mBufferSize) {
                    ok = true
                    break
                }
            }

            if (!ok) {
                throw MalformedJsonException()
            }
        }

        if (mBuffer[mBufferPosition + 0] != 'a') throw MalformedJsonException()
        if (mBuffer[mBufferPosition + 1] != 'l') throw MalformedJsonException()
        if (mBuffer[mBufferPosition + 2] != 's') throw MalformedJsonException()
        if (mBuffer[mBufferPosition + 3] != 'e') throw MalformedJsonException()

        mBufferPosition += 4

        if (!mSkipping) {
            mValue = "false"
            mValueBoolean = false
        }
    }

    /**
     * Same scheme for the three characters after 'n'. The null literal stores null in mValue, so
     * optString returns null for it rather than its default.
     */
    private fun nextNull() {
        if (mBufferPosition + 3 > mBufferSize) {
            var ok = false

            while (fillBuffer()) {
                if (mBufferPosition + 3 <= mBufferSize) {
                    ok = true
                    break
                }
            }

            if (!ok) {
                throw MalformedJsonException()
            }
        }

        if (mBuffer[mBufferPosition + 0] != 'u') throw MalformedJsonException()
        if (mBuffer[mBufferPosition + 1] != 'l') throw MalformedJsonException()
        if (mBuffer[mBufferPosition + 2] != 'l') throw MalformedJsonException()

        mBufferPosition += 3

        if (!mSkipping) {
            mValue = null
        }
    }

    // number flags: 0x01 minus, 0x02 integer digit, 0x04 integer digit 1-9, 0x08 '.',
    // 0x10 fraction digit, 0x20 exponent, 0x40 exponent sign, 0x80 exponent digit
    private fun nextNumber() {
        // Reads a number and stores its text in mValue, using the flag bits above. p0 marks where
        // this buffer chunk's part of the number starts, and p counts the characters accepted from
        // it. The first character that cannot belong to a number ends the number and is pushed
        // back, and the caller then decides whether it is a valid separator.
        var sb: StringBuilder? = null
        var flags = 0
        var cnt = 0

        do {
            val p0 = mBufferPosition
            var p = mBufferPosition

            while (mBufferPosition < mBufferSize) {
                val c = mBuffer[mBufferPosition++]
                when (c) {
                    '-' -> {
                        // A minus is allowed once after an exponent marker, and otherwise only as
                        // the very first character: for 1-2 the flags are already 0x06, so it
                        // throws.
                        if ((flags and 0x20) != 0) {
                            if ((flags and 0x40) != 0) {
                                throw MalformedJsonException()
                            }

                            flags = flags or 0x40
                        } else if (flags != 0) {
                            throw MalformedJsonException()
                        } else {
                            flags = flags or 0x01
                        }
                    }
                    '0' -> {
                        if ((flags and 0x20) == 0) {
                            // A second zero right after a lone leading zero is rejected: 00 sets
                            // 0x02 on the first zero and throws on the second, while 10 passes
                            // because its first digit also set 0x04.
                            if ((flags and 0x0e) == 0x02) {
                                throw MalformedJsonException()
                            }

                            flags = flags or 0x02
                        } else if ((flags and 0x20) == 0) {
                            if ((flags and 0x08) == 0) {
                                flags = flags or 0x06
                            } else {
                                flags = flags or 0x10
                            }
                        } else {
                            flags = flags or 0xc0
                        }
                    }
                    '1', '2', '3', '4', '5', '6', '7', '8', '9' ->  {
                        if ((flags and 0x20) == 0) {
                            if ((flags and 0x08) == 0) {
                                flags = flags or 0x06
                            } else {
                                flags = flags or 0x10
                            }
                        } else {
                            // After an exponent marker every digit sets both 0x40 and 0x80, so the
                            // exponent sign is optional.
                            flags = flags or 0xc0
                        }
                    }
                    'E', 'e' -> {
                        // An exponent needs a digit or dot before it and may appear only once: 1e5
                        // passes, while -e5 and 1e5e2 throw.
                        if ((flags and 0x20) != 0 || (flags and 0x1e) == 0) {
                            throw MalformedJsonException()
                        }
                        flags = flags or 0x20
                    }
                    '+' -> {
                        // A plus is accepted only after an exponent marker and before any exponent
                        // digit, because exponent digits already set 0x40.
                        if ((flags and 0x20) == 0 || (flags and 0x40) != 0) {
                            throw MalformedJsonException()
                        }
                        flags = flags or 0x40
                    }
                    '.' -> {
                        // A dot needs an integer digit before it and may appear only once: -.5 and
                        // 1.2.3 throw.
                        if ((flags and 0x06) == 0 || (flags and 0x08) != 0) {
                            throw MalformedJsonException()
                        }

                        flags = flags or 0x08
                    }
                    else -> {
                        // The terminator stays in the buffer for the next read. A number with no
                        // integer digit, such as a lone minus, is rejected, and so is an exponent
                        // without digits, such as 1e or 1e+.
                        mBufferPosition--

                        if (((flags and 0x06) == 0) || ((flags and 0x20) == 0x08) || ((flags and 0x20) != 0 && (flags and 0xe0) != 0xe0)) {
                            throw MalformedJsonException()
                        }

                        if (!mSkipping) {
                            // If the number spans refills, the earlier chunks are already in sb
                            // and only the last chunk is appended; otherwise the text comes
                            // straight from the buffer span.
                            mValue = if (sb != null) {
                                sb.append(mBuffer, p0, p - p0)
                                sb.toString()
                            } else {
                                mStringPool.get(mBuffer, p0, p - p0)
                            }
                        }

                        return
                    }
                }

                // p advances only for accepted characters, so p - p0 leaves out the terminator.
                p++
            }

            // The chunk is copied out before fillBuffer moves the buffer contents, because p0
            // would no longer point at it afterwards.
            if ((!mSkipping) && (p > p0)) {
                if (sb == null) {
                    sb = StringBuilder()
                }
                sb.append(mBuffer, p0, p - p0)
            }

            cnt = mBufferPosition - p0
        } while (fillBuffer())

        // Reached when fillBuffer reports no more input right after the number; the same
        // completeness checks apply as for a terminator above.
        if (((flags and 0x06) == 0) || ((flags and 0x20) == 0x08) || ((flags and 0x20) != 0 && (flags and 0xe0) != 0xe0)) {
            throw MalformedJsonException()
        }

        if (!mSkipping) {
            mValue = sb?.toString() ?: mStringPool.get(mBuffer, 0, cnt)
        }
    }

    /**
     * Reports whether mValue is not complete JSON number text, using the same flag bits as
     * nextNumber; a null mValue, which includes an empty string, counts as not a number. Example:
     * -1.5e+3 passes. 1. ends with the dot flag but no fraction flag, and 1e+ ends without
     * exponent digits, so both return true. Any character outside the number grammar, such as a
     * space, returns true at once.
     */
    private fun isNaN(): Boolean {
        val text = mValue ?: return true

        var flags = 0

        for (c in text) {
            when (c) {
                '-' -> {
                    if ((flags and 0x20) != 0) {
                        if ((flags and 0x40) != 0) {
                            return true
                        }

                        flags = flags or 0x40
                    } else if (flags != 0) {
                        return true
                    } else {
                        flags = flags or 0x01
                    }
                }
                '0' -> {
                    // A zero after a dot or exponent marker skips the leading-zero test: in 1.0 it
                    // sets the fraction flag, and in 1e0 it sets the exponent digit flags.
                    if ((flags and 0x28) == 0) {
                        if ((flags and 0x0e) == 0x02) {
                            return true
                        }

                        flags = flags or 0x02
                    } else if ((flags and 0x20) == 0) {
                        if ((flags and 0x08) == 0) {
                            flags = flags or 0x06
                        } else {
                            flags = flags or 0x10
                        }
                    } else {
                        flags = flags or 0xc0
                    }
                }
                '1', '2', '3', '4', '5', '6', '7', '8', '9' ->  {
                    if ((flags and 0x20) == 0) {
                        if ((flags and 0x08) == 0) {
                            flags = flags or 0x06
                        } else {
                            flags = flags or 0x10
                        }
                    } else {
                        flags = flags or 0xc0
                    }
                }
                'E', 'e' -> {
                    if ((flags and 0x20) != 0 || (flags and 0x1e) == 0) {
                        return true
                    }
                    flags = flags or 0x20
                }
                '+' -> {
                    if ((flags and 0x20) == 0 || (flags and 0x40) != 0) {
                        return true
                    }
                    flags = flags or 0x40
                }
                '.' -> {
                    if ((flags and 0x06) == 0 || (flags and 0x08) != 0) {
                        return true
                    }

                    flags = flags or 0x08
                }
                else -> {
                    return true
                }
            }
        }

        // incomplete integer part, fraction or exponent
        return ((flags and 0x06) == 0)
                || ((flags and 0x18) == 0x08)
                || ((flags and 0x20) != 0 && (flags and 0xe0) != 0xe0)
    }

    /**
     * Reads the separator or closing bracket after array elements. For the first element a ']'
     * closes an empty array, and any other character is put back; later elements need a ',' or a
     * ']'. Closing pops the scope; otherwise the scope becomes 6 and the element is read. Example:
     * [1,] throws because the value after the comma starts with ']'.
     */
    private fun nextInArray(start: Boolean): Int {
        val c: Char
        if (start) {
            c = nextNonWhitespace()
            if (c == ']') {
                mScopeDepth--
                mToken = 4
                return 4
            } else {
                mBufferPosition--
            }
        } else {
            c = nextNonWhitespace()

            when (c) {
                ']' -> {
                    mScopeDepth--
                    mToken = 4
                    return 4
                }
                ',' -> {
                    // noop
                }
                else -> {
                    throw MalformedJsonException()
                }
            }
        }

        mScope[mScopeDepth] = 6
        return nextValue()
    }

    /**
     * Same scheme for objects, but after the separator it reads a quoted name and the colon. It
     * leaves the name in mValue and sets scope 2, so the next peek reads the member's value.
     * Example: {"a":1} yields the name a, then the number, then token 6.
     */
    private fun nextInObject(start: Boolean): Int {
        val c: Char
        if (start) {
            c = nextNonWhitespace()
            if (c == '}') {
                mScopeDepth--
                mToken = 6
                return 6
            } else {
                mBufferPosition--
            }
        } else {
            c = nextNonWhitespace()

            when (c) {
                '}' -> {
                    mScopeDepth--
                    mToken = 6
                    return 6
                }
                ',' -> {
                    // noop
                }
                else -> {
                    throw MalformedJsonException()
                }
            }
        }

        // A member must start with a quoted name, so {,} and a trailing comma as in {"a":1,} both
        // throw here.
        if (nextNonWhitespace() != '"') {
            throw MalformedJsonException()
        }

        nextString()

        if (nextNonWhitespace() != ':') {
            throw MalformedJsonException()
        }

        mScope[mScopeDepth] = 2
        mToken = 7
        return 7
    }

    /**
     * Reads string content after the opening quote up to the closing quote. While skipping, it
     * only walks past escapes and the closing quote without building text. Otherwise, a string
     * without escapes inside one buffer chunk comes straight from the buffer through mStringPool,
     * and a StringBuilder collects the pieces once an escape or a refill occurs. A missing closing
     * quote ends in MalformedJsonException, unless fillBuffer throws first.
     */
    private fun nextString() {
        if (mSkipping) {
            while (true) {
                if (mBufferPosition >=  mBufferSize) {
                    if (!fillBuffer()) {
                        break
                    }
                }

                when (mBuffer[mBufferPosition++]) {
                    '\\' -> {
                        readEscapeCharacter()
                    }
                    '"' -> {
                        return
                    }
                }
            }
        } else {
            var sb: StringBuilder? = null
            var p0 = mBufferPosition

            while (true) {
                while (mBufferPosition < mBufferSize) {
                    when (mBuffer[mBufferPosition++]) {
                        '\\' -> {
                            if (sb == null) {
                                // The text before the backslash is flushed and the decoded
                                // character appended. p0 then restarts after the escape, which
                                // keeps it valid even if readEscapeCharacter refilled the buffer.
                                sb = StringBuilder(mBufferPosition - p0)
                            }
                            sb.append(mBuffer, p0, mBufferPosition - 1 - p0)
                            sb.append(readEscapeCharacter())
                            p0 = mBufferPosition
                        }
                        '"' -> {
                            if (sb != null) {
                                sb.append(mBuffer, p0, mBufferPosition - 1 - p0)
                                mValue = sb.toString()
                            } else {
                                // An empty string leaves mValue null, so optString returns null
                                // for "" and nextName turns it back into an empty name.
                                mValue = if (mBufferPosition - p0 - 1 != 0) mStringPool.get(mBuffer, p0, mBufferPosition - p0 - 1) else null
                            }
                            return
                        }
                    }
                }

                // Pending text is saved before fillBuffer shifts the buffer, and p0 restarts at
                // the new position afterwards.
                if (mBufferPosition > p0) {
                    if (sb == null) {
                        sb = StringBuilder()
                    }
                    sb.append(mBuffer, p0, mBufferPosition - p0)
                }

                if (!fillBuffer()) {
                    break
                }

                p0 = mBufferPosition
            }
        }

        throw MalformedJsonException()
    }

    private fun readEscapeCharacter(): Char {
        if (mBufferPosition == mBufferSize && !fillBuffer()) {
            throw MalformedJsonException()
        }

        val c = mBuffer[mBufferPosition++]
        return when (c) {
            'u' -> {
                var ok = false

                // The 'u' is already consumed, so the four characters checked here are the hex
                // digits.
                if (mBufferPosition + 4 > mBufferSize) {
                    while (fillBuffer()) {
                        if (mBufferPosition + 4 <= mBufferSize) {
                            ok = true
                            break
                        }
                    }
                } else {
                    ok = true
                }

                if (!ok) {
                    throw MalformedJsonException()
                }

                val d0 = mBuffer[mBufferPosition++]
                if ((d0 in '0'..'9') || (d0 in 'a'..'f') || (d0 in 'A'..'F')) {
                    // okay
                } else {
                    throw MalformedJsonException()
                }

                val d1 = mBuffer[mBufferPosition++]
                if ((d1 in '0'..'9') || (d1 in 'a'..'f') || (d1 in 'A'..'F')) {
                    // okay
                } else {
                    throw MalformedJsonException()
                }

                val d2 = mBuffer[mBufferPosition++]
                if ((d2 in '0'..'9') || (d2 in 'a'..'f') || (d2 in 'A'..'F')) {
                    // okay
                } else {
                    throw MalformedJsonException()
                }

                val d3 = mBuffer[mBufferPosition++]
                if ((d3 in '0'..'9') || (d3 in 'a'..'f') || (d3 in 'A'..'F')) {
                    // okay
                } else {
                    throw MalformedJsonException()
                }

                mStringPool.get(mBuffer, mBufferPosition - 4, 4).toInt(16).toChar()
            }
            't' -> {
                '\t'
            }
            'b' -> {
                '\b'
            }
            'n' -> {
                '\n'
            }
            'r' -> {
                '\r'
            }
            'f' -> {
                '\u000C'
            }
            else -> {
                c
            }
        }
    }

    /**
     * Consumes an object start and returns true. Any other value, including a scalar or an array,
     * is skipped whole and false is returned, so the caller can go on with the next value either
     * way. At the end of a container, skipValue throws.
     */
    fun optBeginObject(): Boolean {
        if (peek() == 2) {
            mToken = 0
            return true
        } else {
            skipValue()
            return false
        }
    }

    /**
     * Does not skip: a mismatch throws JsonExpectException and leaves the peeked token in place.
     */
    fun beginObject() {
        if (peek() == 2) {
            mToken = 0
        } else {
            throw JsonExpectException()
        }
    }

    /**
     * Only an object end can be consumed here; anything else throws MalformedJsonException.
     */
    fun endObject() {
        if (peek() == 6) {
            mToken = 0
        } else {
            throw MalformedJsonException()
        }
    }

    /**
     * Array counterpart of optBeginObject.
     */
    fun optBeginArray(): Boolean {
        if (peek() == 1) {
            mToken = 0
            return true
        } else {
            skipValue()
            return false
        }
    }

    fun beginArray() {
        if (peek() == 1) {
            mToken = 0
        } else {
            throw JsonExpectException()
        }
    }

    fun endArray() {
        if (peek() == 4) {
            mToken = 0
        } else {
            throw MalformedJsonException()
        }
    }

    /**
     * Converts the next scalar to Int and consumes it; booleans and null give the default. Text
     * with a dot or exponent is parsed as Double and truncated toward zero, so 2.9 gives 2 and 1e3
     * gives 1000. Other text is parsed as a decimal Int; a value outside Int, such as 3000000000,
     * fails to parse, is logged and gives the default. An array or object is skipped and gives the
     * default.
     */
    @JvmOverloads
    fun optInt(defaultValue: Int = 0): Int {
        when (peek()) {
            3 -> {
                mToken = 0
                return defaultValue
            }
            8 -> {
                mToken = 0
                return defaultValue
            }
            9 -> {
                // nextNumber sets mValue whenever a number is peeked outside skipping.
                val valueStr = mValue!!
                mToken = 0
                try {
                    return if (valueStr.contains('.') || valueStr.contains('e') || valueStr.contains('E')) {
                        valueStr.toDouble().toInt()
                    } else {
                        valueStr.toInt(10)
                    }
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            10 -> {
                // A string is converted only if its text is complete number grammar, so "42" gives
                // 42, while "abc", "" and " 42" give the default.
                val valueStr = mValue
                if (valueStr == null || isNaN()) {
                    mToken = 0
                    return defaultValue
                }

                mToken = 0
                try {
                    return if (valueStr.contains('.') || valueStr.contains('e') || valueStr.contains('E')) {
                        valueStr.toDouble().toInt()
                    } else {
                        valueStr.toInt(10)
                    }
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            // The end of a container or of the document and a pending name are not values, so
            // asking for a number there throws.
            4, 5, 6, 7 -> {
                throw MalformedJsonException()
            }
            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    /**
     * Same conversion as optInt, but into Long, so 3000000000 now parses; Double text is truncated
     * toward zero into the Long range.
     */
    @JvmOverloads
    fun optLong(defaultValue: Long = 0L): Long {
        when (peek()) {
            3 -> {
                mToken = 0
                return defaultValue
            }
            8 -> {
                mToken = 0
                return defaultValue
            }
            9 -> {
                val valueStr = mValue!!
                mToken = 0
                try {
                    return if (valueStr.contains('.') || valueStr.contains('e') || valueStr.contains('E')) {
                        valueStr.toDouble().toLong()
                    } else {
                        valueStr.toLong(10)
                    }
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            10 -> {
                val valueStr = mValue
                if (valueStr == null || isNaN()) {
                    mToken = 0
                    return defaultValue
                }

                mToken = 0
                try {
                    return if (valueStr.contains('.') || valueStr.contains('e') || valueStr.contains('E')) {
                        valueStr.toDouble().toLong()
                    } else {
                        valueStr.toLong(10)
                    }
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            4, 5, 6, 7 -> {
                throw MalformedJsonException()
            }
            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    /**
     * Same token handling as optInt but keeps the full Double, so 2.9 stays 2.9; a string is
     * converted only after the isNaN grammar check.
     */
    @JvmOverloads
    fun optDouble(defaultValue: Double = 0.0): Double {
        when (peek()) {
            3 -> {
                mToken = 0
                return defaultValue
            }
            8 -> {
                mToken = 0
                return defaultValue
            }
            9 -> {
                val valueStr = mValue!!
                mToken = 0
                try {
                    return valueStr.toDouble()
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            10 -> {
                val valueStr = mValue
                if (valueStr == null || isNaN()) {
                    mToken = 0
                    return defaultValue
                }

                mToken = 0
                try {
                    return valueStr.toDouble()
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            4, 5, 6, 7 -> {
                throw MalformedJsonException()
            }
            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    /**
     * Float version of optDouble; toFloat rounds text beyond Float precision.
     */
    @JvmOverloads
    fun optFloat(defaultValue: Float = 0.0f): Float {
        when (peek()) {
            3 -> {
                mToken = 0
                return defaultValue
            }
            8 -> {
                mToken = 0
                return defaultValue
            }
            9 -> {
                val valueStr = mValue!!
                mToken = 0
                try {
                    return valueStr.toFloat()
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            10 -> {
                val valueStr = mValue
                if (valueStr == null || isNaN()) {
                    mToken = 0
                    return defaultValue
                }

                mToken = 0
                try {
                    return valueStr.toFloat()
                } catch (ex: NumberFormatException) {
                    Log.w("JsonReader", ex.message ?: "", ex)
                    return defaultValue
                }
            }
            4, 5, 6, 7 -> {
                throw MalformedJsonException()
            }
            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    /**
     * A boolean token returns its parsed flag. Number and string text goes to
     * JsonUtils.optBoolean, with the default as fallback. Null and skipped containers give the
     * default.
     */
    @JvmOverloads
    fun optBoolean(defaultValue: Boolean = false): Boolean {
        when (peek()) {
            3 -> {
                mToken = 0
                return mValueBoolean
            }
            8 -> {
                mToken = 0
                return defaultValue
            }
            9, 10 -> {
                mToken = 0
                return JsonUtils.optBoolean(mValue, defaultValue)
            }
            4, 5, 6, 7 -> {
                throw MalformedJsonException()
            }
            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    /**
     * Returns the text of any scalar: true or false for booleans, the number exactly as written,
     * decoded string content, and null for the null literal and for an empty string. The default
     * is used only when an array or object is skipped.
     */
    @JvmOverloads
    fun optString(defaultValue: String? = null): String? {
        when (peek()) {
            3, 8, 9, 10 -> {
                mToken = 0
                return mValue
            }
            4, 5, 6, 7 -> {
                throw MalformedJsonException()
            }
            else -> {
                skipValue()
                return defaultValue
            }
        }
    }

    /**
     * Valid only where peek reports a name. It returns the name text that nextInObject stored, and
     * consuming it lets the next peek read the member value.
     */
    fun nextName(): String {
        if (peek() == 7) {
            mToken = 0
            return mValue ?: ""
        } else {
            throw JsonExpectException()
        }
    }

    /**
     * Consumes the next value whole while mSkipping keeps mValue unchanged. depth counts the
     * containers opened among the tokens passed, and the loop stops when it is back at zero, so a
     * scalar or a pending name takes one pass. Example: for [1,[2]] the depth after each token is
     * 1, 1, 2, 2, 1, 0.
     */
    fun skipValue() {
        mSkipping = true

        var depth = 0

        // hasNext is false at a container end but true at the document end, so token 5 needs its
        // own check.
        if (!hasNext()) {
            throw MalformedJsonException()
        } else if (mToken == 5) {
            throw MalformedJsonException()
        }

        do {
            when (peek()) {
                1, 2 -> {
                    depth++
                }
                4, 6 -> {
                    depth--
                }
            }

            mToken = 0
        } while (depth != 0)

        mSkipping = false
    }

    /**
     * Peeks without consuming. Because it is true at the end of the document, a loop over a
     * container stops on the closing token, not on token 5.
     */
    fun hasNext(): Boolean {
        val token = peek()
        return (token != 6) && (token != 4)
    }

    /**
     * Shows the buffer from index 0, which includes characters already consumed from the current
     * chunk, not only the unread rest.
     */
    override fun toString(): String {
        return String(mBuffer, 0, mBufferSize)
    }
}
