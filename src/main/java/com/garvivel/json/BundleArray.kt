package com.garvivel.json

import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * A JSON array; see Bundle for the get and opt forms.
 */
class BundleArray internal constructor(private val json: JsonArray) {

    /**
     * Parses the whole source through Bundle.parse, requiring the top-level value to be a JSON
     * array.
     */
    constructor(source: String) : this(Bundle.parse(source, JsonElement::getAsJsonArray))

    fun size(): Int = json.size()

    fun getBundle(index: Int): Bundle = convert(index) { Bundle(it.asJsonObject) }

    fun getInt(index: Int): Int = convert(index) { it.asInt }

    /**
     * The default stands for an index out of range or a value that is no number.
     */
    fun getInt(index: Int, defaultValue: Int): Int =
        try {
            getInt(index)
        } catch (e: JsonException) {
            defaultValue
        }

    private fun <T> convert(index: Int, block: (JsonElement) -> T): T {
        // Checked here so that an out-of-range index throws JsonException, which the defaulting
        // getInt catches, rather than Gson's own index exception.
        if (index < 0 || index >= json.size()) throw JsonException("Index $index out of range")
        return Bundle.convertValue(json.get(index), index, block)
    }
}
