/*
 * Builds a map from record name to FloatArrayUpdate out of a binary stream. begin must run before
 * readRecord, which stores one update per name. finish returns an empty map if begin never ran.
 */
package com.garvivel.engine.loading

import com.garvivel.engine.dictionary.EntryReader
import java.io.DataInputStream
import java.util.HashMap

class FloatUpdateMapLoader : EntryReader<Map<String, FloatArrayUpdate>> {
    private var updates: MutableMap<String, FloatArrayUpdate>? = null

    override fun begin(size: Int) {
        this.updates = HashMap(size)
    }

    override fun readRecord(name: String, count: Int, stream: DataInputStream) {
        val update: FloatArrayUpdate
        // deltas are stored as raw float bits
        if (count == 1) {
            val index = stream.readByte().toInt()
            val delta = Float.fromBits(stream.readInt())
            update = SingleScaledFloatAdder(index, delta)
        } else {
            val indices = IntArray(count)
            val deltas = FloatArray(count)
            for (i in 0 until count) {
                indices[i] = stream.readByte().toInt()
                deltas[i] = Float.fromBits(stream.readInt())
            }
            update = IndexedScaledFloatAdder(indices, deltas)
        }
        // A repeated name replaces the earlier update.
        updates!!.put(name, update)
    }

    override fun finish(): Map<String, FloatArrayUpdate> {
        return if (updates == null) emptyMap() else updates!!
    }
}
