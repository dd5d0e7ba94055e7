package com.garvivel.engine.loading

import a.a.a_2
import com.google.common.base.Strings
import com.garvivel.engine.dictionary.Dictionary
import com.garvivel.engine.dictionary.Language
import java.io.IOException

object DefinitionParser {

    @JvmStatic
    fun parseLanguages(json: a_2): List<Language> {
        val langs = mutableListOf<Language>()
        while (json.e()) {
            val code = json.g()
            json.c()
            // The -1 marks a missing "index", which is rejected below.
            var count = -1
            var file: String? = null
            // the language name defaults to its code
            var name = code
            while (json.e()) {
                val property = json.g()
                when (property) {
                    "index" -> count = json.l()
                    "file" -> file = json.h()
                    "name" -> name = json.h()
                    else -> {
                        Dictionary.log.warn("unsupported language property: {}", property)
                        json.m()
                    }
                }
            }
            // Zero is accepted, so an index must be non-negative, not greater than 0.
            if (count < 0) {
                throw IOException("language index must be greater than 0")
            } else if (Strings.isNullOrEmpty(file)) {
                throw IOException("language filename required")
            } else {
                // count is set after construction, not passed as a constructor argument.
                langs += Language(code = code, name = name, file = file!!).apply { this.count = count }
            }
            json.d()
        }
        return langs
    }

    @JvmStatic
    fun parseFiles(json: a_2): Map<String, String> {
        val map = hashMapOf<String, String>()
        while (json.e()) {
            val key = json.g()
            // Every value must be a string, and a repeated key keeps the last value.
            val value = json.h()
            map[key] = value
        }
        return map
    }
}
