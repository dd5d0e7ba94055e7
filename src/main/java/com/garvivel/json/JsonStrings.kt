package com.garvivel.json

import json.stream.JsonReader
import json.stream.Mode

object JsonStrings {

    /**
     * Consumes a JSON null and returns null; any other token is read with nextString.
     */
    fun readNullableString(reader: JsonReader): String? {
        val token = reader.peek()
        return if (token == Mode.NULL) {
            reader.skipValue()
            null
        } else {
            reader.nextString()
        }
    }

}
