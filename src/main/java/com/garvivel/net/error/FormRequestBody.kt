/*
 * Serializes collected body parameters as a URL-encoded form by passing each multimap entry
 * through UrlEncodedBodyWriter, and reports that writer's content type.
 */
package com.garvivel.net.error

import com.google.common.collect.Multimap
import com.garvivel.webclient.body.BodyWriter
import com.garvivel.webclient.body.UrlEncodedBodyWriter

internal class FormRequestBody : MultimapRequestBody() {
    override fun getContentType(): String {
        // The content type is only recorded as a side effect of serialize, so getBytes is called
        // first to run it.
        if (cachedContentType == null)
            getBytes()
        return cachedContentType!!
    }

    private var cachedContentType: String? = null

    override fun serialize(multimap: Multimap<String, Any?>): ByteArray {
        val encoder: BodyWriter = UrlEncodedBodyWriter()
        multimap.entries().forEach {
            // A null value is written as an empty string, giving "name=".
            val value = it.value?.toString() ?: ""
            encoder.writeParameter(it.key, value)
        }
        val bytes = encoder.finish()
        cachedContentType = encoder.contentType
        // finish returns null when no parameter was written, which becomes an empty array here.
        return bytes ?: byteArrayOf()
    }
}
