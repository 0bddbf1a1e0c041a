package de.evlator.httpx.internal

import de.evlator.httpx.HttpClient
import de.evlator.httpx.toURL
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.http.RealResponseBody
import okio.buffer
import okio.source

private const val HOST = "filesystem.local"
/**
 * Port 1 together with HOST marks a filesystem request, and intercept matches scheme, host and
 * port against exactly these values.
 */
private const val PREFIX = "http://$HOST:1"

@Suppress("NestedLambdaShadowedImplicitParameter")
class Interceptor : okhttp3.Interceptor {

    companion object {

// public

        fun interceptFilesystemUrl(url: URL): URL {
            @Suppress("NAME_SHADOWING") var url = url

            if (url.protocol == "file") {
                // Everything after the first six characters of the external form is appended to
                // PREFIX, and URLs with any other protocol come back unchanged.
                val path = url.toExternalForm().substring(6)
                val urlString = PREFIX + path
                url = urlString.toURL()
            }

            return url
        }
    }


// okhttp3.Interceptor

    override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
        var request = chain.request()

        if (HttpClient.allowFilesystemUrl) {
            request.url.let { url ->
                if (url.port != 1 || url.scheme != "http" || url.host != HOST) {
                    // A request for any other origin makes the let yield null, which is discarded,
                    // so control falls through to the header step.
                    null
                }
                else {
                    // The path segments are joined with a leading separator, so the segments data
                    // and x.txt become /data/x.txt on Unix.
                    File(url.pathSegments.joinToString(File.separator, File.separator)).let { file ->
                        try {
                            // Opening the source is the step that throws FileNotFoundException. On
                            // success the file length becomes the content length, and the response
                            // is built here, so no later interceptor or network call runs.
                            return Response.Builder()
                                    .body(RealResponseBody(null, file.length(), file.source().buffer()))
                                    .code(200)
                                    .message("OK")
                                    .protocol(Protocol.HTTP_1_0)
                                    .request(request)
                                    .build()
                        }

                        catch (e: FileNotFoundException) {
                            // A regular file that exists but cannot be opened is reported as 403,
                            // and anything else as 404. The exception message takes precedence
                            // over the fallback text.
                            val isFile = file.isFile

                            return Response.Builder()
                                    .body("".toResponseBody())
                                    .code(if (isFile) HttpURLConnection.HTTP_FORBIDDEN else HttpURLConnection.HTTP_NOT_FOUND)
                                    .message(e.message ?: if (isFile) "Access Denied" else "Not Found")
                                    .protocol(Protocol.HTTP_1_0)
                                    .request(request)
                                    .build()
                        }
                    }
                }
            }
        }

        val additionalHeaders: Map<String, String>? = HttpClient.additionalHeaders.takeIf { it.isNotEmpty() }
        // header() replaces any value the request already has under that name, and the filesystem
        // responses returned above never receive these headers.
        if (additionalHeaders != null) request = request.newBuilder().also { requestBuilder -> additionalHeaders.entries.forEach { (name, value) -> requestBuilder.header(name, value) } }.build()

        return chain.proceed(request)
    }
}
