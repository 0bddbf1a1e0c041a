package de.evlator.jsonx

/**
 * Base of the errors the JSON readers and writers throw. JsonReader.close() catches it to turn a
 * failed trailing-data check into an IOException.
 */
open class JsonException @JvmOverloads constructor(message: String? = null, cause: Throwable? = null) : Exception(message, cause)

/**
 * The input is no valid JSON at the reader's position.
 */
class MalformedJsonException @JvmOverloads constructor(message: String? = null) : JsonException(message)

/**
 * A call does not fit the current scope, e.g. a name where a value is expected.
 */
class JsonExpectException @JvmOverloads constructor(message: String? = null) : JsonException(message)

/**
 * The input ended inside the document.
 */
class JsonEOFException @JvmOverloads constructor(message: String? = null) : JsonException(message)
