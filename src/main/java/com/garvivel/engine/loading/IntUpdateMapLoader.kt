/*
 * Builds a map from record name to IntArrayUpdate out of a binary stream. Index and delta are each
 * one signed byte, so a delta ranges from -128 to 127. begin must come before readRecord, and
 * finish falls back to an empty map.
 */
package com.garvivel.engine.loading

import com.garvivel.engine.dictionary.EntryReader
import java.io.DataInputStream
import java.util.HashMap

class IntUpdateMapLoader : EntryReader<Map<String, IntArrayUpdate>> {
    private var updates: MutableMap<String, IntArrayUpdate>? = null

    override fun begin(size: Int) {
        this.updates = HashMap(size)
    }

    override fun readRecord(name: String, count: Int, stream: DataInputStream) {
        val update: IntArrayUpdate
        // a single (index, delta) pair is kept without arrays
        if (count == 1) {
            val index = stream.readByte().toInt()
            val delta = stream.readByte().toInt()
            update = SingleIntAdder(index, delta)
        } else {
            val indices = IntArray(count)
            val deltas = IntArray(count)
            for (i in 0 until count) {
                indices[i] = stream.readByte().toInt()
                deltas[i] = stream.readByte().toInt()
            }
            update = IndexedIntAdder(indices, deltas)
        }
        // A repeated name replaces the earlier update.
        updates!!.put(name, update)
    }

    override fun finish(): Map<String, IntArrayUpdate> {
        return if (updates == null) emptyMap() else updates!!
    }
}
