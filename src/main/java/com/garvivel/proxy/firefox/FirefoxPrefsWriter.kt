package com.garvivel.proxy.firefox

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/**
 * Writes the two Firefox autoconfig files: the config itself, which makes Firefox use the system
 * proxy settings, and the pref file that tells Firefox to load that config under its name.
 */
object FirefoxPrefsWriter {

    /**
     * Files.write creates each file or truncates it, so earlier content is replaced.
     */
    fun writePrefFiles(configFile: Path, prefsFile: Path, configName: String) {
        // The first line of an autoconfig file is skipped by Firefox.
        Files.write(configFile, listOf("//", "lockPref(\"network.proxy.type\", 5);"), StandardCharsets.UTF_8)
        Files.write(
            prefsFile,
            listOf("pref(\"general.config.filename\", \"$configName\");", "pref(\"general.config.obscure_value\", 0);"),
            StandardCharsets.UTF_8
        )
    }
}
