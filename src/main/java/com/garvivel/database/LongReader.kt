package com.garvivel.database

/** Reads the first column of the [Cursor] as a Long. */
internal object LongReader : Function1<Cursor, Long?> {
    /**
     * Narrows Long? to Long; the cursor must have a first column.
     */
    override operator fun invoke(cursor: Cursor): Long = cursor.getLong(0)
}
