/*
 * Parses the sections of a language definition from a Gson JsonReader that already sits inside the
 * section's object; the caller opens and closes it. parseLanguages turns each entry into a
 * Language, and parseFiles collects name-to-string pairs.
 */
package com.garvivel.engine.loading

import com.google.gson.stream.JsonReader
import com.google.common.base.Strings
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.Language
import java.io.IOException

object DefinitionParser {

    @JvmStatic
    fun parseLanguages(json: JsonReader): List<Language> {
        val langs = mutableListOf<Language>()
        while (json.hasNext()) {
            // Each key of the languages object is the language code, and its value is an object of
            // properties.
            val code = json.nextName()
            json.beginObject()
            var index = -1
            var file: String? = null
            // the language name defaults to its code
            var name = code
            while (json.hasNext()) {
                val property = json.nextName()
                when (property) {
                    "index" -> index = json.nextInt()
                    "file" -> file = json.nextString()
                    "name" -> name = json.nextString()
                    else -> {
                        // Unknown properties are logged and their values skipped, so the reader
                        // stays aligned on the next name.
                        Dictionary.log.warn("unsupported language property: {}", property)
                        json.skipValue()
                    }
                }
            }
            // A missing index (still -1) or a negative one, and a null or empty file, each abort
            // with IOException.
            if (index < 0) {
                throw IOException("language index must be greater than 0")
            } else if (Strings.isNullOrEmpty(file)) {
                throw IOException("language filename required")
            } else {
                // index is set after construction, not passed as a constructor argument.
                langs += Language(code, name, file!!).apply { this.index = index }
            }
            // Closes this language's property object before reading the next code.
            json.endObject()
        }
        return langs
    }

    @JvmStatic
    fun parseFiles(json: JsonReader): Map<String, String> {
        val map = hashMapOf<String, String>()
        while (json.hasNext()) {
            val key = json.nextName()
            // Every value must be a JSON string, and a later duplicate key overwrites the earlier
            // one.
            val value = json.nextString()
            map[key] = value
        }
        return map
    }
}
