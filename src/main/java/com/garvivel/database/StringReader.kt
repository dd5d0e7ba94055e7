package com.garvivel.database

/** Reads the first column of the [Cursor] as a String. */
internal object StringReader : Function1<Cursor, String?> {
    /**
     * Reads index 0; a NULL value reads as null.
     */
    override operator fun invoke(cursor: Cursor): String? = cursor.getString(0)
}
