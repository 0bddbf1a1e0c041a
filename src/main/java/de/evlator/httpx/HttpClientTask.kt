/*
 * Runs one request with retries and routes the result to overridable callbacks and listeners.
 * execute moves a new task to state 1 only once, then calls run directly or on HttpClient's
 * executor. run builds the request and loops over attempts. It ends the task through finish(6)
 * itself, or through HttpClient.error and HttpClient.cancel. advance and finish are synchronized,
 * so whichever thread reaches an end state first wins; the other sees state 4 or above and stops.
 * reset puts an ended task back to 0 so execute accepts it again.
 */
package de.evlator.httpx

import android.content.Context
import android.util.Log
import de.evlator.httpx.internal.CallLogTag
import de.evlator.httpx.internal.Interceptor
import de.evlator.httpx.internal.KnownTag
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * One HTTP request through [HttpClient.client]: [url] is fetched (or posted to, after [post]),
 * a 2xx body goes to [onProcess] and then [onFinish] follows; any other status gives its body to
 * [onFailureProcess], and then, as any failure, [onFailure]. The callbacks run on the thread that
 * runs the task, a worker thread with [HttpClient.FLAG_ASYNC].
 *
 * States: 0 new, 1 queued, 2 connecting, 3 processing; from 4 on it has ended: 4 cancelled,
 * 6 finished, 7 failed.
 */
abstract class HttpClientTask {

    interface Listener {
        fun onFinished(task: HttpClientTask) {}

        fun onFailed(task: HttpClientTask) {}

        fun onCancelled(task: HttpClientTask) {}
    }

    @get:Throws(MalformedURLException::class)
    abstract val url: URL

    /**
     * Taken at construction, so an instance keeps one id in its log lines, even across reset.
     */
    val id: Int = HttpClient.nextId()

    var logTag: String = "HttpClient"

    /**
     * Compared with android.util.Log levels: only VERBOSE or lower tags calls for the event log,
     * and only WARN or lower lets report log a warning.
     */
    var logLevel: Int = Log.INFO

    /** The body text a failed parse stopped in, for the logs. */
    var lastExceptionContent: String? = null

    var testConnectionUrl: String? = null

    /**
     * Kept so that cancel() passes the flags of the last execute on to HttpClient.cancel.
     */
    var lastHttpClientFlags = 0

    var lastResponseCode = 0
        private set

    var lastHttpClientErrorCode = 0
        internal set

    var lastHttpClientSuggestionCode = 0
        internal set

    var lastHttpClientException: Throwable? = null
        internal set

    @Volatile
    var state = 0
        private set

    /**
     * This counts attempts, not retries: 3 means up to two more tries after a failed connect, and
     * 1 or less means a single attempt.
     */
    private var mConnectTriesMax = 3
    /**
     * With 2, one broken or timed-out read is tried again with a new call.
     */
    private var mReadTriesMax = 2
    private var mCrashlyticsNonFatalReports = true
    private var mSkipGlobalTaskListeners = false
    private var mBody: RequestBody? = null
    @Volatile
    private var mCall: Call? = null
    private val mListeners = CopyOnWriteArrayList<Listener>()

    @Throws(IOException::class)
    abstract fun onProcess(inputStream: InputStream)

    /** Gets the body of a response whose status is no success. */
    @Throws(IOException::class)
    open fun onFailureProcess(inputStream: InputStream) {
    }

    open fun onPrepareClient(client: OkHttpClient): OkHttpClient = client

    open fun onPrepareRequest(builder: Request.Builder) {
    }

    open fun onFinish() {
    }

    protected open fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
    }

    open fun onCancelled() {
    }

    /** Makes an ended task ready to be executed again. */
    open fun reset() {
        // Flags, listeners, body and try limits stay as they are.
        state = 0
        mCall = null
        lastResponseCode = 0
        lastHttpClientErrorCode = 0
        lastHttpClientSuggestionCode = 0
        lastHttpClientException = null
        lastExceptionContent = null
    }

    fun post(body: RequestBody) {
        mBody = body
    }

    fun setConnectTriesMax(tries: Int) {
        mConnectTriesMax = tries
    }

    fun setReadTriesMax(tries: Int) {
        mReadTriesMax = tries
    }

    fun setCrashlyticsNonFatalReports(reports: Boolean) {
        mCrashlyticsNonFatalReports = reports
    }

    fun setSkipGlobalTaskListeners(skip: Boolean) {
        mSkipGlobalTaskListeners = skip
    }

    fun addListener(listener: Listener) {
        mListeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        mListeners.remove(listener)
    }

    fun isFinished(): Boolean = state >= 4

    fun cancel() {
        HttpClient.cancel(this, lastHttpClientFlags)
    }

    /**
     * Starts the request. The context is for callers that hold one; the request needs none.
     */
    @JvmOverloads
    fun execute(flags: Int, @Suppress("UNUSED_PARAMETER") context: Context? = null) {
        // The check and the move to 1 happen together under the task's lock, the same lock advance
        // and finish use, so two calls cannot both start the task. A second call throws, even
        // after the task has ended, until reset.
        synchronized(this) {
            if (state != 0) {
                throw IllegalStateException("task $id already executed")
            }
            state = 1
        }
        lastHttpClientFlags = flags

        if ((flags and HttpClient.FLAG_ASYNC) != 0) {
            // The worker thread then runs every callback of the task.
            HttpClient.executor.execute { run(flags) }
        } else {
            run(flags)
        }
    }

    private fun run(flags: Int) {
        val request = try {
            // url may throw MalformedURLException, and the builder throws IllegalArgumentException
            // for a URL OkHttp rejects; both end as ERROR_MALFORMED_URL before any attempt.
            Request.Builder().url(Interceptor.interceptFilesystemUrl(url)).also { builder ->
                mBody?.let { builder.post(it) }
                // E.g. at the default INFO level a call never gets a CallLogTag.
                if ((flags and HttpClient.FLAG_QUIET) == 0 && logLevel <= Log.VERBOSE) {
                    builder.tag(CallLogTag::class.java, CallLogTag(logTag, id))
                } else {
                    builder.tag(KnownTag::class.java, KnownTag)
                }
                // Runs after the body and tag are set, so a subclass can still change or replace
                // them.
                onPrepareRequest(builder)
            }.build()
        } catch (e: MalformedURLException) {
            HttpClient.error(this, flags, HttpClient.ERROR_MALFORMED_URL, HttpClient.SUGGESTION_NONE, e)
            return
        } catch (e: IllegalArgumentException) {
            HttpClient.error(this, flags, HttpClient.ERROR_MALFORMED_URL, HttpClient.SUGGESTION_NONE, e)
            return
        }
        // Called once per run; all attempts share the client it returns.
        val client = onPrepareClient(HttpClient.client)

        var connectTries = 0
        var readTries = 0
        while (true) {
            // Each attempt first moves to 2; a task that has ended meanwhile, for example by a
            // cancel, stops here with no callback of its own.
            if (!advance(2)) {
                return
            }
            val call = client.newCall(request)
            mCall = call
            // A cancel between advance and setting mCall cannot have reached this call, so it is
            // cancelled here.
            if (state == 4) {
                // cancelled in between
                call.cancel()
                return
            }
            val response = try {
                call.execute()
            } catch (e: IOException) {
                // A cancel makes execute throw. The task has already had its cancel callbacks, so
                // nothing more is reported.
                if (state == 4) {
                    return
                }
                // E.g. with the default of 3, the third failed connect is the last and becomes
                // ERROR_CONNECTION.
                if (++connectTries < mConnectTriesMax) {
                    continue
                }
                report(request, e)
                HttpClient.error(this, flags, HttpClient.ERROR_CONNECTION, HttpClient.SUGGESTION_CHECK_CONNECTION, e)
                return
            }
            try {
                // use closes the response on every path, including the return after a failed
                // status.
                response.use {
                    lastResponseCode = response.code
                    // Every response, a failed status included, updates the server time estimate.
                    HttpClient.onResponse(response)
                    if (!response.isSuccessful) {
                        onFailureProcess(response.body.byteStream())
                        // Only a 5xx status suggests retrying later; e.g. 404 gives
                        // SUGGESTION_NONE and 503 SUGGESTION_RETRY_LATER. A failed status is never
                        // retried, and lastResponseCode keeps it.
                        HttpClient.error(this, flags, HttpClient.ERROR_HTTP_STATUS, if (response.code >= 500) HttpClient.SUGGESTION_RETRY_LATER else HttpClient.SUGGESTION_NONE, null)
                        return
                    }
                    // A cancel that arrived while the status was being handled skips onProcess.
                    if (!advance(3)) {
                        return
                    }
                    onProcess(response.body.byteStream())
                }
            } catch (e: IOException) {
                if (state == 4) {
                    return
                }
                // a broken or timed out read is tried again, any other error of the processing is not
                if ((e is SocketTimeoutException || e is SocketException) && ++readTries < mReadTriesMax) {
                    // readTries counts across the whole run. A retry also makes a new connect,
                    // whose failure still counts against connectTries.
                    continue
                }
                // Other IOExceptions from onProcess or onFailureProcess also end as connection
                // errors, which lets error start a connection probe.
                report(request, e)
                HttpClient.error(this, flags, HttpClient.ERROR_CONNECTION, HttpClient.SUGGESTION_CHECK_CONNECTION, e)
                return
            } catch (e: Exception) {
                // Any other Exception from the callbacks ends as ERROR_PROCESSING and is never
                // retried.
                report(request, e)
                HttpClient.error(this, flags, HttpClient.ERROR_PROCESSING, HttpClient.SUGGESTION_NONE, e)
                return
            }
            // 6 is finished; if a cancel won after onProcess returned, onFinish is skipped.
            if (finish(6)) {
                onFinish()
                listeners().forEach { it.onFinished(this) }
            }
            return
        }
    }

    /** Moves a running task on; false when it has ended, e.g. by a cancel. */
    @Synchronized
    private fun advance(to: Int): Boolean {
        // States 4 and up are ends; only reset moves a task back from them.
        if (state >= 4) {
            return false
        }
        state = to
        return true
    }

    /** Moves a running task to its end state; false when it had already ended. */
    @Synchronized
    internal fun finish(endState: Int): Boolean {
        if (state >= 4) {
            return false
        }
        state = endState
        return true
    }

    internal fun failed(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        onFailure(errorCode, suggestionCode, exception)
        listeners().forEach { it.onFailed(this) }
    }

    internal fun cancelled() {
        mCall?.cancel()
        onCancelled()
        listeners().forEach { it.onCancelled(this) }
    }

    /**
     * The task's own listeners come first, then the global ones. The list is built anew for each
     * callback, so listeners added meanwhile are included.
     */
    private fun listeners(): List<Listener> = if (mSkipGlobalTaskListeners) mListeners else mListeners + HttpClient.globalTaskListeners

    /** A non-fatal error: logged unless the task turned the reports off. */
    private fun report(request: Request, e: Throwable) {
        // Both the reports switch and a WARN or lower log level are needed; the default INFO level
        // passes.
        if (mCrashlyticsNonFatalReports && logLevel <= Log.WARN) {
            Log.w(logTag, "[$id] ${request.url}", e)
        }
    }
}
