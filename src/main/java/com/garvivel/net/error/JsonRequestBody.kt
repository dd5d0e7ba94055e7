/*
 * Serializes parameters as a single UTF-8 JSON object using Gson's JsonWriter. A name with one
 * value maps to that scalar, and a repeated name maps to an array. For example, a=1, a=2, b=x
 * yields a mapped to ["1","2"] and b mapped to "x". Only null, numbers, strings and booleans can
 * be written.
 */
package com.garvivel.net.error

import com.google.common.collect.Multimap
import com.google.gson.stream.JsonWriter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets

/**
 * RequestBody in form of json.
 */
internal class JsonRequestBody : MultimapRequestBody() {
    override fun getContentType(): String {
        return "application/json"
    }

    /**
     * addParameter only supplies String or null, but the multimap type allows any value, so other
     * types are rejected with IOException.
     */
    private fun writeValue(writer: JsonWriter, value: Any?) {
        if (value == null)
            writer.nullValue()
        else if (value is Number)
            writer.value(value)
        else if (value is String)
            writer.value(value)
        else if (value is Boolean)
            writer.value(value)
        else
            throw IOException("Unsupported json object: $value")
    }

    override fun serialize(multimap: Multimap<String, Any?>): ByteArray {
        val out = ByteArrayOutputStream()
        val encoder = JsonWriter(OutputStreamWriter(out, StandardCharsets.UTF_8))
        encoder.beginObject()
        // asMap groups every value of a repeated key into one collection, which is what decides
        // between scalar and array.
        for ((key, values) in multimap.asMap()) {
            encoder.name(key)
            if (values == null)
                encoder.nullValue()
            else {
                if (values.size == 1)
                    writeValue(encoder, values.single())
                else {
                    encoder.beginArray()
                    for (v in values) {
                        writeValue(encoder, v)
                    }
                    encoder.endArray()
                }
            }
        }
        encoder.endObject()
        // Closing flushes the OutputStreamWriter's buffered characters into out; without it the
        // byte array could be incomplete.
        encoder.close()
        return out.toByteArray()
    }
}
