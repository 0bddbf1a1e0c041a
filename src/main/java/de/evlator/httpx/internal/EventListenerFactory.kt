/*
 * Logs each stage of an OkHttp call to Android's log at verbose level, prefixing every line with a
 * per-call id so that interleaved calls can be told apart. Per call, create picks one of three
 * listeners: this shared instance, the no-op listener, or a fresh instance bound to a new numbered
 * tag. Each callback then takes the tag from its constructor or from the request, and does nothing
 * when neither supplies one. The tag also carries state between callbacks. connectEnd records the
 * proxy type that requestHeadersEnd uses to build the request line. responseHeadersEnd stores the
 * response that responseBodyStart peeks into, and callEnd or callFailed clears it again.
 */
package de.evlator.httpx.internal

import android.util.Log
import de.evlator.httpx.HttpClient
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RequestLine
import okio.Buffer

/**
 * Serves as both the factory and the listener it hands out. A non-null mCallLogTag wins over any
 * tag on the request, so an instance built with a tag logs every call it receives under that tag.
 */
class EventListenerFactory(private val mCallLogTag: CallLogTag?)
    : EventListener(), EventListener.Factory
{

    override fun callStart(call: Call) {
        // Every callback repeats this lookup. A null result means the call is not logged, and the
        // callback returns without side effects, including the tag updates made in connectEnd and
        // responseHeadersEnd.
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] callStart")
            // call.request() is the request as originally submitted; requestHeadersEnd later shows
            // the request actually written, which interceptors may have changed.
            Log.v(s.tag, "[${s.id}]   ${call.request().method} ${call.request().url}")
        }
    }

    override fun proxySelectStart(call: Call, url: HttpUrl) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] proxySelectStart")
            Log.v(s.tag, "[${s.id}]  \$url=$url")
        }
    }

    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] proxySelectEnd")
            Log.v(s.tag, "[${s.id}]  \$url=$url")
            Log.v(s.tag, "[${s.id}]  \$proxies=$proxies")
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] dnsStart")
            Log.v(s.tag, "[${s.id}]  \$domainName=$domainName")
        }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] dnsEnd")
            Log.v(s.tag, "[${s.id}]  \$domainName=$domainName")
            Log.v(s.tag, "[${s.id}]  \$inetAddressList=$inetAddressList")
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] connectStart")
            Log.v(s.tag, "[${s.id}]  \$inetSocketAddress=$inetSocketAddress")
            Log.v(s.tag, "[${s.id}]  \$proxy=$proxy")
        }
    }

    override fun secureConnectStart(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] secureConnectStart")
        }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] secureConnectEnd")
            Log.v(s.tag, "[${s.id}]  \$handshake=$handshake")
        }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] connectEnd")
            Log.v(s.tag, "[${s.id}]  \$inetSocketAddress=$inetSocketAddress")
            Log.v(s.tag, "[${s.id}]  \$proxy=$proxy")
            Log.v(s.tag, "[${s.id}]  \$protocol=$protocol")
            // Saved on the tag so that requestHeadersEnd can format the request line for this
            // proxy type. A call that reuses a pooled connection gets no connectEnd, so any value
            // an earlier call left on the same tag stays in place.
            s.proxyType = proxy.type()
        }
    }

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] connectFailed")
            Log.v(s.tag, "[${s.id}]  \$inetSocketAddress=$inetSocketAddress")
            Log.v(s.tag, "[${s.id}]  \$proxy=$proxy")
            // The exception goes in as the throwable, so its stack trace appears below this line.
            Log.v(s.tag, "[${s.id}]  \$protocol=$protocol", ioe)
        }
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] connectionAcquired")
            // The hex identity hash marks the connection object, so the same value showing up in
            // several calls reveals that a pooled connection was reused.
            Log.v(s.tag, "[${s.id}]  \$connection=$connection [0x${System.identityHashCode(connection).toHexString()}]")
        }
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] connectionReleased")
            Log.v(s.tag, "[${s.id}]  \$connection=$connection [0x${System.identityHashCode(connection).toHexString()}]")
        }
    }

    override fun requestHeadersStart(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] requestHeadersStart")
        }
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] requestHeadersEnd")
            // RequestLine builds "METHOD target HTTP/1.1". Through an HTTP proxy with a non-HTTPS
            // URL the target is the full URL; otherwise it is the path and query.
            Log.v(s.tag, "[${s.id}]   ${RequestLine.get(request, s.proxyType)}")
            for ((name, value) in request.headers) {
                Log.v(s.tag, "[${s.id}]   $name: $value")
            }
        }
    }

    override fun requestBodyStart(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] requestBodyStart")

            // The body is read from the originally submitted request, not from the one possibly
            // rewritten by interceptors.
            val body = call.request().body
            if (body != null) {
                // A one-shot body can be written only once, so copying it here would consume it
                // before it is sent. A length of 0 leaves nothing to show, while -1 (unknown
                // length) is still tried. Example: a 120-byte JSON body passes, but an empty POST
                // body with length 0 does not.
                var needed = !body.isOneShot() && body.contentLength().let { it == -1L || it > 0L }
                if (needed) {
                    val contentType = body.contentType()
                    // Only form-encoded and JSON bodies are logged. For example, application/json
                    // passes, while text/plain, multipart/form-data, or a body with no content
                    // type is skipped.
                    needed = contentType != null && contentType.type == "application" && (contentType.subtype == "x-www-form-urlencoded" || contentType.subtype == "json")
                }

                if (needed) {
                    Buffer().also {
                        // writeTo produces the body a second time into a separate in-memory
                        // buffer, so the whole body is held in memory and logged as one line
                        // whatever its size.
                        body.writeTo(it)
                        Log.v(s.tag, "[${s.id}]   ${it.readUtf8()}")
                    }
                }
            }
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] requestBodyEnd")
            Log.v(s.tag, "[${s.id}]  \$byteCount=$byteCount")
        }
    }

    override fun requestFailed(call: Call, ioe: IOException) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] requestFailed", ioe)
        }
    }

    override fun responseHeadersStart(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] responseHeadersStart")
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] responseHeadersEnd")
            // The reason phrase is appended with a leading space only when it is non-empty. An
            // HTTP/1.1 "OK" prints "http/1.1 200 OK", while an HTTP/2 response with an empty
            // message prints "h2 200".
            Log.v(s.tag, "[${s.id}]   ${response.protocol} ${response.code}${response.message.let { if (it.length > 0) " ${it}" else "" }}")
            for ((name, value) in response.headers) {
                Log.v(s.tag, "[${s.id}]   $name: $value")
            }
            // Kept for responseBodyStart, which needs the body source. callEnd and callFailed drop
            // it so the tag does not hold the response after the call.
            s.response = response
        }
    }

    override fun responseBodyStart(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] responseBodyStart")

            // peek so the body stays readable for the caller
            s.response?.body?.source()?.also { source ->
                source.peek()?.also {
                    try {
                        // Logs up to the first 4096 bytes. An EOFException is swallowed so logging
                        // never aborts the body read.
                        it.request(4096)
                        // request blocks until 4096 bytes are buffered or the body ends, and it
                        // returns false rather than throwing on a short body. The read length is
                        // therefore capped by what is actually buffered: a 300-byte body logs 300
                        // bytes, and a 10000-byte body logs its first 4096.
                        Log.v(s.tag, "[${s.id}]   ${it.readUtf8(minOf(4096L, it.buffer.size))}")
                    } catch (ignored: EOFException) {
                    }
                }
            }
        }
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] responseBodyEnd")
            Log.v(s.tag, "[${s.id}]  \$byteCount=$byteCount")
        }
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] responseFailed", ioe)
        }
    }

    override fun callEnd(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] callEnd")
            // Clearing here and in callFailed breaks the link between tag and response once the
            // call is over.
            s.response = null
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] callFailed", ioe)
            s.response = null
        }
    }

    override fun canceled(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] canceled")
        }
    }

    override fun satisfactionFailure(call: Call, response: Response) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] satisfactionFailure")
        }
    }

    override fun cacheHit(call: Call, response: Response) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] cacheHit")
        }
    }

    override fun cacheMiss(call: Call) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] cacheMiss")
        }
    }

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] cacheConditionalHit")
        }
    }

    override fun retryDecision(call: Call, exception: IOException, retry: Boolean) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] retryDecision")
            // Logs the exception that prompted the decision together with the retry flag.
            Log.v(s.tag, "[${s.id}]   retry=$retry", exception)
        }
    }

    override fun followUpDecision(call: Call, networkResponse: Response, nextRequest: Request?) {
        val s = (mCallLogTag ?: call.request().tag<CallLogTag>(CallLogTag::class.java))
        if (s != null) {
            Log.v(s.tag, "[${s.id}] followUpDecision")
        }
    }

    override fun create(call: Call): EventListener {
        // A request that already carries a CallLogTag gets this instance, whose callbacks then
        // read the tag from the request unless mCallLogTag is set.
        return if (call.request().tag<CallLogTag>(CallLogTag::class.java) != null) {
            this

        } else if (call.request().tag<KnownTag>(KnownTag::class.java) != null) {
            // Requests marked with KnownTag get the no-op listener and are not logged at all.
            NONE

        } else {
            // The counter is bumped under a lock on HttpClient so that concurrent calls each get a
            // distinct number. It advances even when verbose logging is off and the number goes
            // unused. Example: with ID at 41, this call logs as [42].
            val nr = synchronized(HttpClient) {
                ++HttpClient.ID
            }
            HttpClient.otherCallLogTag.let { tag ->
                if (Log.isLoggable(tag, Log.VERBOSE)) {
                    EventListenerFactory(CallLogTag(tag, nr))

                } else {
                    NONE
                }
            }
        }
    }

}
