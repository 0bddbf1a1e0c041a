/*
 * Reads an HTTP response body as UTF-8 JSON and hands a JsonReader to the subclass's abstract
 * onProcess. A JsonException raised while parsing is logged with the task id and reader content,
 * then stored in jsonException and lastExceptionContent. It is rethrown only when throwJsonError
 * is set and is otherwise swallowed. Failure bodies are read only at verbose log level, and only
 * for logging. reset clears the stored exception after the superclass reset.
 */
package de.evlator.httpx

import android.util.Log

import android.util.Log.getStackTraceString
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

public abstract class HttpClientJsonReaderTask @JvmOverloads constructor(private val throwJsonError: Boolean = HttpClientExperiments.alwaysThrowJsonError, private val bufferSize: Int = 16384, private val checkTrailingData: Boolean = true) : HttpClientTask() {

    /**
     * Set only in the catch block of onProcess(InputStream) and cleared only by reset, so after a
     * swallowed error it stays non-null until reset.
     */
    public var jsonException: JsonException? = null
        private set

    @Throws(IOException::class, JsonException::class)
    protected abstract fun onProcess(reader: JsonReader)

    @Throws(IOException::class)
    override fun onProcess(inputStream: InputStream) {
        JsonReader(InputStreamReader(inputStream, Charsets.UTF_8), bufferSize, checkTrailingData).use { jsonReader ->
            fun CharSequence?.normalize(): CharSequence? {
                return if (isNullOrBlank()) {
                    null
                } else {
                    this
                }
            }
            var content: CharSequence? = null
            try {
                // The content is taken before the subclass runs, so the catch block can fall back
                // to it.
                jsonReader.peek()
                content = jsonReader.toString()
                // This logging happens before onProcess, so the raw content appears even when
                // parsing then fails.
                if (logLevel <= Log.VERBOSE) {
                    Log.v(logTag, "[$id] $content")
                }
                onProcess(jsonReader)
            } catch (e: JsonException) {
                // keep the content read before the failure if the reader has nothing left to show
                content = jsonReader.toString().normalize() ?: content
                // Writes the message only when it is not blank, then the content on a new line.
                // For example, message "x" with content "{}" gives "x\n{}", and null content adds
                // nothing.
                fun StringBuilder.append(message: String?, content: String?) {
                    var appended = false
                    if (message != null && message.isNotBlank()) {
                        append(message)
                        appended = true
                    }
                    if (content != null) {
                        if (appended) {
                            append('\n')
                        }
                        append(content)
                    }
                }
                lastExceptionContent = content?.toString()
                // the stack trace is only logged for swallowed errors at debug level or below
                val stackTrace = if (throwJsonError || logLevel > Log.DEBUG) {
                    null
                } else {
                    e
                }
                if (logLevel <= Log.ERROR) {
                    if (stackTrace == null) {
                        Log.e(logTag, buildString {
                            append('[').append(id).append("] ")
                            append(e.message, lastExceptionContent)
                        })
                    } else {
                        Log.e(logTag, buildString {
                            append('[').append(id).append("] ")
                            append(e.message, lastExceptionContent)
                        } + '\n' + getStackTraceString(stackTrace))
                    }
                }
                jsonException = e
                // Trailing-data checking is switched off once an error is recorded, before use
                // closes the reader.
                jsonReader.checkTrailingData = false
                // By the time the error is rethrown, jsonException and lastExceptionContent are
                // already set for callers to inspect.
                if (throwJsonError) {
                    throw e
                }
            }
        }
    }

    @Throws(IOException::class)
    override fun onFailureProcess(inputStream: InputStream) {
        if (logLevel <= Log.VERBOSE) {
            // Trailing data is never checked for failure bodies, which are only peeked and logged.
            JsonReader(InputStreamReader(inputStream, Charsets.UTF_8), bufferSize, false).use { jsonReader ->
                try {
                    jsonReader.peek()
                    Log.v(logTag, "[$id] $jsonReader")
                } catch (e: JsonException) {
                    Log.v(logTag, "[$id] $jsonReader")
                }
            }
        }
    }

    override fun reset() {
        super.reset()
        // Cleared after the superclass reset so the task starts again without a stale exception.
        jsonException = null
    }
}
