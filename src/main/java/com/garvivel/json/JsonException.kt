package com.garvivel.json

/**
 * Malformed JSON, a missing key or a value of another type.
 */
class JsonException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
