/*
 * Builds a map from record name to MatrixUpdate out of a binary stream. Each entry is a row byte,
 * a column byte and a four-byte integer delta. begin must run before readRecord, and finish falls
 * back to an empty map.
 */
package com.garvivel.engine.loading

import com.garvivel.engine.dictionary.EntryReader
import java.io.DataInputStream
import java.util.HashMap

class MatrixUpdateMapLoader : EntryReader<Map<String, MatrixUpdate>> {
    private var matrixUpdates: MutableMap<String, MatrixUpdate>? = null

    override fun begin(size: Int) {
        matrixUpdates = HashMap(size)
    }

    override fun readRecord(
        name: String,
        count: Int,
        stream: DataInputStream
    ) {
        val update: MatrixUpdate
        if (count == 1) {
            val row = stream.readByte().toInt()
            val column = stream.readByte().toInt()
            val delta = stream.readInt()
            update = SingleMatrixAdder(row, column, delta)
        } else {
            val rows = IntArray(count)
            val columns = IntArray(count)
            val deltas = FloatArray(count)
            for (i in 0 until count) {
                rows[i] = stream.readByte().toInt()
                columns[i] = stream.readByte().toInt()
                // The integer delta is converted numerically, so a stored 3 becomes 3.0f.
                deltas[i] = stream.readInt().toFloat()
            }
            update = IndexedMatrixAdder(rows, columns, deltas)
        }
        // A repeated name replaces the earlier update.
        matrixUpdates!![name] = update
    }

    override fun finish(): Map<String, MatrixUpdate> {
        return if (matrixUpdates == null) emptyMap() else matrixUpdates!!
    }
}
