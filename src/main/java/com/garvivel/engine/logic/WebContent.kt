/*
 * Holds a fetched body with its media type, transfer encoding and length, and classifies it by
 * media type for WebContentParser. JSON also counts as JavaScript.
 */
package com.garvivel.engine.logic

import com.google.common.net.MediaType
import com.garvivel.cache.isHtml
import com.garvivel.cache.isJavascript
import com.garvivel.cache.isJson

class WebContent @JvmOverloads constructor(val mediaType: MediaType, val encoding: Encoding, val content: ByteArray, val length: Int) {

    enum class Encoding(val label: String) {
        UNKNOWN("unknown"), IDENTITY("identity"), GZIP("gzip"), DEFLATE("deflate")
    }

    fun isDirectlyParsable() = isHtml(mediaType)
    fun isJsonContent() = isJson(mediaType)
    fun isJavaScript() = isJson(mediaType) || isJavascript(mediaType)
}
