package com.garvivel.database

/** Reads the first column of the [Cursor] as an Int. */
internal object IntReader : Function1<Cursor, Int?> {
    /**
     * Reads index 0, the single selected column.
     */
    override operator fun invoke(cursor: Cursor): Int = cursor.getInt(0)
}
