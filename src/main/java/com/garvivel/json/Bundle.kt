package com.garvivel.json

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * A JSON object. The get forms throw JsonException when the key is absent or its value has
 * another type; the opt forms give null (or the default) instead.
 */
class Bundle internal constructor(private val json: JsonObject) {

    /**
     * The source must be a JSON object; any other JSON throws JsonException through
     * getAsJsonObject.
     */
    constructor(source: String) : this(parse(source, JsonElement::getAsJsonObject))

    fun has(key: String): Boolean = json.has(key)

    fun keys(): Set<String> = json.keySet()

    fun length(): Int = json.size()

    fun getString(key: String): String = convert(key) { it.asString }

    /**
     * A JSON null gives null; a number or boolean comes back as its text.
     */
    fun optString(key: String): String? = opt(key)?.let { convert(key) { it.asString } }

    fun getInt(key: String): Int = convert(key) { it.asInt }

    fun getBoolean(key: String): Boolean = convert(key) { it.asBoolean }

    fun optBoolean(key: String, defaultValue: Boolean): Boolean =
        opt(key)?.let { convert(key) { it.asBoolean } } ?: defaultValue

    fun getBundle(key: String): Bundle = convert(key) { Bundle(it.asJsonObject) }

    /**
     * Unlike getBundle, a value of another type gives null instead of throwing.
     */
    fun optBundle(key: String): Bundle? = opt(key)?.takeIf { it.isJsonObject }?.let { Bundle(it.asJsonObject) }

    fun optArray(key: String): BundleArray? = opt(key)?.takeIf { it.isJsonArray }?.let { BundleArray(it.asJsonArray) }

    /**
     * Every opt form treats JSON null as absent.
     */
    private fun opt(key: String): JsonElement? = json.get(key)?.takeUnless { it.isJsonNull }

    private fun <T> convert(key: String, block: (JsonElement) -> T): T {
        // A JSON null that is present is not treated as absent here: converting it fails as a bad
        // value.
        val value = json.get(key) ?: throw JsonException("No value for $key")
        return convertValue(value, key, block)
    }

    internal companion object {
        fun <T> parse(source: String, block: (JsonElement) -> T): T =
            convertValue(
                try {
                    JsonParser.parseString(source)
                } catch (e: RuntimeException) {
                    // Malformed text from Gson is rethrown as JsonException, with the cause kept.
                    throw JsonException(e.message, e)
                }, "input", block
            )

        /**
         * Gson signals a value of another type by one of these runtime exceptions.
         */
        fun <T> convertValue(value: JsonElement, name: Any, block: (JsonElement) -> T): T =
            try {
                block(value)
            } catch (e: IllegalStateException) {
                throw JsonException("Bad value for $name: $value", e)
            } catch (e: UnsupportedOperationException) {
                throw JsonException("Bad value for $name: $value", e)
            } catch (e: NumberFormatException) {
                throw JsonException("Bad value for $name: $value", e)
            }
    }
}
