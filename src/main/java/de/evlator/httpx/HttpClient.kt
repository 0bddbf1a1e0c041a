/*
 * Holds what all HttpClientTasks share: the lazily built OkHttp client, a daemon thread pool, the
 * id counter and an estimated offset between server and device clock. Tasks call nextId when
 * created and onResponse for every response. They end through error or cancel, which record the
 * outcome on the task and then call finish. Because finish lets a task end only once, its end
 * callbacks run only once. When asked, error may first hand the task to a connection probe instead
 * of ending it.
 */
package de.evlator.httpx

import de.evlator.httpx.internal.EventListenerFactory
import de.evlator.httpx.internal.Interceptor
import de.evlator.httpx.internal.TestConnectionTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The shared OkHttp client of all [HttpClientTask]s, the worker threads that run them, and the end
 * of each task: [error] and [cancel].
 *
 * Flags of [HttpClientTask.execute]: [FLAG_ASYNC] runs the task on a worker thread (without it the
 * caller's thread runs it to the end), [FLAG_TEST_CONNECTION] probes the task's
 * [HttpClientTask.testConnectionUrl] when the request fails for want of a connection, [FLAG_QUIET]
 * keeps the task's calls out of the OkHttp event log.
 */
object HttpClient {
    /**
     * The flags are separate bits, combined with or; the test-connection bit is masked out again
     * before the probe runs.
     */
    const val FLAG_ASYNC = 0x01
    const val FLAG_TEST_CONNECTION = 0x10
    const val FLAG_QUIET = 0x80

    const val ERROR_MALFORMED_URL = 1
    const val ERROR_CONNECTION = 2
    const val ERROR_HTTP_STATUS = 3
    const val ERROR_PROCESSING = 5
    const val ERROR_NO_CONNECTION = 55

    const val SUGGESTION_NONE = 0
    const val SUGGESTION_RETRY_LATER = 1
    const val SUGGESTION_CHECK_CONNECTION = 2

    /** Serves "file:" URLs from the disk through [Interceptor]. */
    @JvmStatic
    @Volatile
    var allowFilesystemUrl = false

    /** Headers added to every request. */
    @JvmStatic
    val additionalHeaders: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Log tag of calls that no task started. */
    @JvmStatic
    var otherCallLogTag = "HttpClient"

    /** The last id handed out, to tasks and to other logged calls. */
    @JvmStatic
    var ID = 0

    /** Listeners told of every task that does not skip them. */
    @JvmStatic
    val globalTaskListeners: MutableList<HttpClientTask.Listener> = CopyOnWriteArrayList()

    @Volatile
    private var serverTimeOffset = 0L

    @JvmStatic
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .addInterceptor(Interceptor())
                .eventListenerFactory(EventListenerFactory(null))
                .build()
    }

    internal val executor: ExecutorService by lazy {
        // A cached pool takes a new thread for each task when none is idle; daemon threads do not
        // keep the process alive.
        Executors.newCachedThreadPool { runnable -> Thread(runnable, "HttpClient").apply { isDaemon = true } }
    }

    /**
     * The server's clock, estimated from the Date header of the last response; the device clock
     * until a response came.
     */
    @JvmStatic
    fun getServerTime(): Long = System.currentTimeMillis() + serverTimeOffset

    internal fun onResponse(response: Response) {
        // A response without a parsable Date header leaves the offset as it was.
        val date = response.headers.getDate("Date") ?: return
        // the header has whole seconds, and the request took some time: the offset is an estimate
        serverTimeOffset = date.time - response.receivedResponseAtMillis
    }

    /**
     * Synchronized, so concurrent task creation never hands out the same id; the first id is 1.
     */
    @Synchronized
    internal fun nextId(): Int = ++ID

    /**
     * Ends the task as failed: it gets onFailure and its listeners onFailed. With
     * [FLAG_TEST_CONNECTION] and a failed connection, a probe of the task's testConnectionUrl
     * runs first; it raises the error again without that flag, as [ERROR_NO_CONNECTION] when the
     * probe fails.
     */
    @JvmStatic
    fun error(task: HttpClientTask, flags: Int, errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        // The outcome is recorded before any callback, so onFailure and the listeners can read it
        // from the task.
        task.lastHttpClientFlags = flags
        task.lastHttpClientErrorCode = errorCode
        task.lastHttpClientSuggestionCode = suggestionCode
        task.lastHttpClientException = exception

        val testConnectionUrl = task.testConnectionUrl
        if ((flags and FLAG_TEST_CONNECTION) != 0 && errorCode == ERROR_CONNECTION && testConnectionUrl != null) {
            // The probe gets the flags without FLAG_TEST_CONNECTION, so an error raised with them
            // fails the check above and starts no further probe. The task is not finished here and
            // keeps its running state meanwhile.
            TestConnectionTask(testConnectionUrl, flags and FLAG_TEST_CONNECTION.inv(), task).execute(flags and FLAG_TEST_CONNECTION.inv())
            return
        }

        // 7 is the failed state; finish returns false when a cancel or another end came first, so
        // a task never gets both callbacks.
        if (task.finish(7)) {
            task.failed(errorCode, suggestionCode, exception)
        }
    }

    /**
     * Ends the task as cancelled, stopping its running call; it gets onCancelled and its listeners
     * too. A task that has already ended stays as it is.
     */
    @JvmStatic
    fun cancel(task: HttpClientTask, flags: Int) {
        task.lastHttpClientFlags = flags
        // 4 is the cancelled state. cancelled() then cancels the call, which makes a blocked
        // call.execute throw in the running thread. run sees state 4 there and returns without
        // reporting an error.
        if (task.finish(4)) {
            task.cancelled()
        }
    }
}
