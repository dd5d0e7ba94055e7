/*
 * Maps a storage result code to UpdateResult; unknown codes become OK.
 */
package com.garvivel.xol

object StatusCodes {

    fun fromCode(code: Int): UpdateResult {
        return UpdateResult.entries.find { it.code == code } ?: UpdateResult.OK
    }
}
