/*
 * Reads category records from a binary stream into an EntryMap. begin creates the map, and it must
 * run before readRecord. Each readRecord reads count one-byte ordinals and adds every resolved
 * category under the name. finish falls back to a new empty EntryMap.
 */
package com.garvivel.engine.loading

import com.garvivel.engine.CategoryLookup
import com.garvivel.engine.dictionary.EntryMap
import com.garvivel.engine.dictionary.EntryReader
import java.io.DataInputStream
import java.io.IOException

class CategoryListLoader : EntryReader<EntryMap> {
    private var categories: EntryMap? = null

    override fun begin(size: Int) {
        categories = EntryMap(size)
    }

    override fun readRecord(name: String, count: Int, stream: DataInputStream) {
        for (i in 0 until count) {
            val index = stream.readByte().toInt()
            // An ordinal the lookup cannot resolve aborts the whole load with IOException instead
            // of being skipped.
            val category = CategoryLookup.fromOrdinal(index) ?: throw IOException("invalid categpry: $index")
            categories!!.add(name, category)
        }
    }

    override fun finish(): EntryMap {
        return categories ?: EntryMap()
    }
}
