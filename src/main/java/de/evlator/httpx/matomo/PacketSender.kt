/*
 * Plugs HttpClientTask into the Matomo SDK as the packet sender used by its dispatcher.
 * createDispatcherFactory builds a DefaultDispatcher with a disk-backed event cache and an
 * instance of this class. Each send wraps one packet in a new HttpClientTask that posts the
 * packet's JSON, optionally gzip-compressed. The task also applies the configured timeout to the
 * client and discards the response body.
 */
package de.evlator.httpx.matomo

import android.content.Context
import de.evlator.httpx.HttpClientTask
import de.evlator.httpx.toURL
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.closeQuietly
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import org.matomo.sdk.Tracker
import org.matomo.sdk.dispatcher.DefaultDispatcher
import org.matomo.sdk.dispatcher.DispatcherFactory
import org.matomo.sdk.dispatcher.EventCache
import org.matomo.sdk.dispatcher.EventDiskCache
import org.matomo.sdk.dispatcher.Packet
import org.matomo.sdk.dispatcher.PacketFactory
import org.matomo.sdk.tools.Connectivity

class PacketSender private constructor(context: Context) : org.matomo.sdk.dispatcher.PacketSender {

// public

    companion object {

        @JvmStatic
        fun createDispatcherFactory() = object : DispatcherFactory {

            override fun build(tracker: Tracker) = DefaultDispatcher(
                    EventCache(
                            EventDiskCache(tracker)
                    ),
                    Connectivity(tracker.matomo.context),
                    PacketFactory(tracker.apiUrl),
                    PacketSender(tracker.matomo.context))
        }

// internal

        private class GZipRequestBody(private val data: String, private val contentType: MediaType? = null) : RequestBody() {

            override fun contentType(): MediaType? {
                return contentType
            }

            @Throws(IOException::class)
            override fun writeTo(sink: BufferedSink) {
                val buffer = Buffer().writeString(data, StandardCharsets.UTF_8)
                // The string is rebuilt into a fresh buffer on every call, so the body can be
                // written more than once. Closing the GzipSink through use writes the gzip
                // trailer, and because contentLength is not overridden, the length stays unknown.
                GzipSink(sink).use { it.write(buffer, buffer.size) }
            }
        }
    }

    override fun setTimeout(timeout: Long) {
        mTimeout = timeout
    }

    override fun setGzipData(gzip: Boolean) {
        mGzipData = gzip
    }


// org.matomo.sdk.dispatcher.PacketSender

    override fun send(packet: Packet): Boolean {
        val task = object : HttpClientTask() {

            // The gzip flag and the timeout are copied when the task is created, and the body
            // choice and client timeouts below read these copies.
            private val mTaskGzip    = mGzipData
            private val mTaskTimeout = mTimeout

            init {
                logTag += ".Matomo"

                // A packet without post data gets no body, and either way the JSON is sent as
                // application/json.
                packet.postData?.let {
                    if (mTaskGzip) post(GZipRequestBody(it.toString(), "application/json".toMediaType()))
                              else post(it.toString().toRequestBody("application/json".toMediaType()))
                }
            }

            override val url: URL
                get() = packet.targetURL.toURL()

            override fun onPrepareClient(client: OkHttpClient): OkHttpClient {
                // A negative timeout, which is the default -1, keeps the client unchanged, and so
                // does a client whose three timeouts already match. With a timeout of 5000 and a
                // client set to 10000 ms, a copy with all three set to 5000 is used.
                return if (mTaskTimeout < 0 ||
                    (client.connectTimeoutMillis.toLong() == mTaskTimeout &&
                     client.readTimeoutMillis   .toLong() == mTaskTimeout &&
                     client.writeTimeoutMillis  .toLong() == mTaskTimeout)) client
                    else                 client.newBuilder()
                            .connectTimeout(mTaskTimeout, TimeUnit.MILLISECONDS)
                            .readTimeout   (mTaskTimeout, TimeUnit.MILLISECONDS)
                            .writeTimeout  (mTaskTimeout, TimeUnit.MILLISECONDS)
                            .build()
            }

            override fun onPrepareRequest(builder: Request.Builder) {
                if (mGzipData) builder.header("Content-Encoding", "gzip")
            }

            override fun onProcess(inputStream: InputStream) {
                // The response body is not used, so the stream is closed at once.
                inputStream.closeQuietly()
            }
        }

        task.execute(168, context = mContext)

        // The task state is read right after execute returns, and only the value 6 counts as sent.
        return task.state == 6
    }


// private

    private val mContext = context.applicationContext

    private var mTimeout  = -1L
    private var mGzipData = false
}
