/*
 * Resolves white.xol and black.xol inside the given directory at construction, renaming yellow.xol
 * or green.xol into place when a list file is missing. It throws FileNotFoundException when
 * neither name can be used, and the getters then return the resolved paths.
 */
package com.garvivel.filter.xol

import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path

internal class XolFilePaths(path: Path) {
    private val blackListPath: Path
    private val whiteListPath: Path

    fun getWhiteListPath(): Path {
        return whiteListPath
    }

    fun getBlackListPath(): Path {
        return blackListPath
    }

    init {
        var whiteListPath = path.resolve("white.xol")
        // Example: with only yellow.xol and black.xol present, yellow.xol is renamed to white.xol
        // and black.xol is used as is.
        if (!Files.exists(whiteListPath)) {
            // fall back to moving yellow.xol into place
            val yellowPath = path.resolve("yellow.xol")
            // A failed rename is treated like a missing fallback file, so both cases end in the
            // exception.
            if (!(Files.exists(yellowPath) && XolFileMover.move(yellowPath, whiteListPath))) {
                throw FileNotFoundException("Invalid whitelist path: " + path + "/white.xol")
            }
        }

        this.whiteListPath = whiteListPath

        var blackListPath = path.resolve("black.xol")
        if (!Files.exists(blackListPath)) {
            // fall back to moving green.xol into place
            val greenPath = path.resolve("green.xol")
            if (!(Files.exists(greenPath) && XolFileMover.move(greenPath, blackListPath))) {
                throw FileNotFoundException("Invalid blacklist path: " + path + "/black.xol")
            }
        }

        this.blackListPath = blackListPath
    }
}
