/*
 * Moves a file with Files.move and default options, returning false instead of throwing on an
 * IOException; the move therefore fails when the target already exists.
 */
package com.garvivel.filter.xol

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

internal object XolFileMover {
    private fun tryMove(source: Path, target: Path): Boolean {
        return try {
            Files.move(source, target)
            true
        } catch (e: IOException) {
            false
        }
    }

    fun move(source: Path, target: Path): Boolean {
        return tryMove(source, target)
    }
}
