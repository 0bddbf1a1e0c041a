/*
 * Request tags for OkHttp calls. A CallLogTag carries a call's log tag, its number and mutable
 * state that its later events read. KnownTag marks task calls that are not logged.
 */
package de.evlator.httpx.internal

import java.net.Proxy
import okhttp3.Response

/**
 * Request tag of a call whose OkHttp events are logged under [tag] with the number [id]. It keeps
 * what the later events of the call need from the earlier ones.
 */
class CallLogTag(val tag: String, val id: Int) {
    var proxyType: Proxy.Type = Proxy.Type.DIRECT
    var response: Response? = null
}

/**
 * Request tag of a call a task made without event logging.
 */
object KnownTag
