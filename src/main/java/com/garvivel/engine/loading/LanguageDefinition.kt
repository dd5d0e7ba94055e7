/*
 * Loads a UTF-8 JSON language definition. load walks the top-level object, hands the languages
 * section to DefinitionParser and sorts the result by index, then stores the files section as a
 * map. Until load has seen a section, its property returns an empty array or map. A section that
 * appears twice keeps only its last copy.
 */
package com.garvivel.engine.loading

import com.google.gson.stream.JsonReader
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.Language
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

class LanguageDefinition {
    private var _languages: Array<Language>? = null
    val languages: Array<Language>
        get() {
            return _languages ?: arrayOf()
        }

    private var _files: Map<String, String>? = null
    val files: Map<String, String>
        get() {
            return _files ?: mapOf()
        }

    // The definition file is a JSON object with "languages" and "files" entries.
    fun load(stream: InputStream) {
        // The reader is never closed here, so closing the stream is left to the caller.
        val json = JsonReader(InputStreamReader(stream, StandardCharsets.UTF_8))
        // Enters the top-level object, which is closed again by the final endObject().
        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            if (name == "languages") {
                json.beginObject()
                val langs = DefinitionParser.parseLanguages(json).sortedWith(LanguageIndexComparator())
                _languages = langs.toTypedArray()
                json.endObject()
            } else if (name == "files") {
                json.beginObject()
                _files = DefinitionParser.parseFiles(json)
                json.endObject()
            } else {
                Dictionary.log.warn("unsupported entry in definition file: {}", name)
                // skipValue steps over the whole value, so an unknown nested section cannot derail
                // the loop.
                json.skipValue()
            }
        }
        json.endObject()
    }
}
