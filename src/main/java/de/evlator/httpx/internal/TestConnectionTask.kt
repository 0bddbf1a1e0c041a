/*
 * Runs a one-shot reachability probe against a URL and reports the result to an optional listener.
 * When a parent task is given, it also reports back to that parent by re-raising the parent's
 * error or cancellation through HttpClient. The probe counts as reachable only when the response
 * code is 204, and the body is ignored. While the probe runs, cancelling the parent cancels the
 * probe through a listener, which is removed again on finish, failure or cancellation.
 */
package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientTask
import de.evlator.httpx.HttpClientUtils
import de.evlator.httpx.toURL
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class TestConnectionTask(url: String, httpClientFlags: Int = 0, private val parentTask: HttpClientTask? = null, private val listener: HttpClientUtils.OnTestConnectionResultListener? = null) : HttpClientTask() {

    override val url: URL
        @Throws(MalformedURLException::class)
        get() = testConnectionUrl!!.toURL()

    /**
     * This is initialised only when parentTask is non-null, and every read below sits behind that
     * same check.
     */
    private lateinit var parentTaskListener: Listener

    init {
        // With one connect and one read attempt and no global task listeners, the probe never
        // retries and other listeners are not notified.
        setConnectTriesMax(1)
        setReadTriesMax(1)
        setCrashlyticsNonFatalReports(false)
        setSkipGlobalTaskListeners(true)

        testConnectionUrl = url
        // The flags passed in become this probe's own lastHttpClientFlags, and the parent listener
        // below reuses the same flags when it cancels the probe.
        lastHttpClientFlags = httpClientFlags

        if (parentTask != null) {
            @Suppress("LeakingThis")
            parentTaskListener = object : Listener {

                override fun onCancelled(task: HttpClientTask) {
                    HttpClient.cancel(this@TestConnectionTask, httpClientFlags)
                }
            }

            parentTask.addListener(parentTaskListener)
        }
    }

    override fun onPrepareClient(client: OkHttpClient): OkHttpClient {
        // Redirects are not followed, so a 3xx answer stays the last response code and can never
        // count as a 204. Each timeout is capped at 5000 ms, so a client set to 30000 ms uses
        // 5000, while one set to 2000 ms keeps 2000.
        return client.newBuilder()
                .followSslRedirects(false)
                .followRedirects(false)
                .connectTimeout(client.connectTimeoutMillis.coerceAtMost(5000).toLong(), TimeUnit.MILLISECONDS)
                .readTimeout   (client.readTimeoutMillis   .coerceAtMost(5000).toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout  (client.writeTimeoutMillis  .coerceAtMost(5000).toLong(), TimeUnit.MILLISECONDS)
                .build()
    }

    /**
     * This is left empty because only lastResponseCode decides the result.
     */
    override fun onProcess(inputStream: InputStream) {
    }

    override fun onFinish() {
        listener?.onTestConnectionResult(lastResponseCode == 204, 4, null)

        if (parentTask != null) {
            // The listener is removed before the parent is notified, so once the probe has ended
            // the parent no longer reaches back to cancel it.
            parentTask.removeListener(parentTaskListener)

            // The parent's error is re-raised with FLAG_TEST_CONNECTION cleared; its own error code
            // is kept on a 204, otherwise it is replaced by ERROR_NO_CONNECTION.
            HttpClient.error(
                    parentTask,
                    parentTask.lastHttpClientFlags and HttpClient.FLAG_TEST_CONNECTION.inv(),
                    if (lastResponseCode == 204) parentTask.lastHttpClientErrorCode else HttpClient.ERROR_NO_CONNECTION,
                    parentTask.lastHttpClientSuggestionCode,
                    parentTask.lastHttpClientException)
        }
    }

    /**
     * A failed probe always reports ERROR_NO_CONNECTION with SUGGESTION_CHECK_CONNECTION for the
     * parent, whatever the probe's own error was.
     */
    override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        listener?.onTestConnectionResult(false, errorCode, exception)

        if (parentTask != null) {
            parentTask.removeListener(parentTaskListener)

            HttpClient.error(
                    parentTask,
                    parentTask.lastHttpClientFlags and HttpClient.FLAG_TEST_CONNECTION.inv(),
                    HttpClient.ERROR_NO_CONNECTION,
                    HttpClient.SUGGESTION_CHECK_CONNECTION,
                    parentTask.lastHttpClientException)
        }
    }

    /**
     * Cancelling the probe cancels the parent as well, again with FLAG_TEST_CONNECTION cleared.
     */
    override fun onCancelled() {
        if (parentTask != null) {
            parentTask.removeListener(parentTaskListener)

            HttpClient.cancel(
                    parentTask,
                    parentTask.lastHttpClientFlags and HttpClient.FLAG_TEST_CONNECTION.inv())
        }
    }
}
