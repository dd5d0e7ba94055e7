package com.garvivel.model.request

import com.garvivel.database.Cursor

// Reads the first column of a row as an int.
internal object CountReader : (Cursor)->Int {
    /**
     * Suits single-value queries such as count(*), where column 0 holds the result.
     */
    override fun invoke(cursor: Cursor): Int {
        return cursor.getInt(0)
    }

}
