package com.garvivel.engine.logic

import com.google.common.net.MediaType
import com.garvivel.cache.util.isDirectlyParsableType
import com.garvivel.cache.util.isMarkupType
import com.garvivel.cache.util.isScriptType

class WebContent @JvmOverloads constructor(val mediaType: MediaType, val encoding: Encoding, val content: ByteArray, val length: Int) {

    enum class Encoding {
        UNKNOWN, IDENTITY, GZIP, DEFLATE
    }

    fun isDirectlyParsable() = isDirectlyParsableType(mediaType)
    fun isMarkup() = isMarkupType(mediaType)
    fun isJavaScript() = isMarkupType(mediaType) || isScriptType(mediaType)
}
