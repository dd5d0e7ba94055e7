package com.garvivel.engine.loading

import a.a.a_2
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
        val json = a_2(InputStreamReader(stream, StandardCharsets.UTF_8))
        // Enters the top-level object, which is closed again by the final d().
        json.c()
        while (json.e()) {
            val name = json.g()
            if (name == "languages") {
                json.c()
                // Languages are sorted ascending by their index value.
                val langs = DefinitionParser.parseLanguages(json).sortedWith(LanguageIndexComparator())
                _languages = langs.toTypedArray()
                // Each section is entered and closed in matched pairs so the reader stays aligned
                // with the next top-level name.
                json.d()
            } else if (name == "files") {
                json.c()
                _files = DefinitionParser.parseFiles(json)
                json.d()
            } else {
                Dictionary.log.warn("unsupported entry in definition file: {}", name)
                // Skips the unknown value so reading can continue.
                json.m()
            }
        }
        json.d()
    }
}
