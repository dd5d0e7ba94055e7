package com.garvivel.database

/** Reads the first column of the [Cursor] as a String. */
internal object StringReader : Function1<Cursor, String?> {
    /**
     * Reads index 0; getString returns a non-null String.
     */
    override operator fun invoke(cursor: Cursor): String = cursor.getString(0)
}
