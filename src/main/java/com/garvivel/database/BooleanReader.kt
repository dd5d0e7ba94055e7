package com.garvivel.database

/** Reads the first column of the [Cursor] as a Boolean. */
internal object BooleanReader : Function1<Cursor, Boolean?> {
    /**
     * The cursor holds only the value column, so index 0 is that column.
     */
    override operator fun invoke(cursor: Cursor): Boolean = cursor.getBoolean(0)
}
