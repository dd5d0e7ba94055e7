/*
 * Reads one string from a Gson JsonReader, consuming a JSON null and returning null for it instead
 * of failing.
 */
package com.garvivel.json

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

object JsonStrings {

    fun readNullableString(reader: JsonReader): String? {
        val token = reader.peek()
        return if (token == JsonToken.NULL) {
            reader.skipValue()
            null
        } else {
            reader.nextString()
        }
    }

}
