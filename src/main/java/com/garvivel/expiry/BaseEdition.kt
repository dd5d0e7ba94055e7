/*
 * Reads build metadata once at construction and exposes it as edition details: ManifestReader
 * supplies the product name, version, build number and a dev-mode flag, and version and build are
 * combined into a NamedCount. Any read or parse failure aborts construction with
 * IllegalStateException.
 */
package com.garvivel.expiry

import com.garvivel.cache.NamedCount
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.logging.Log
import java.io.IOException
import java.nio.file.Path

abstract class BaseEdition protected constructor() : EditionInfo{

    /**
     * True when the code runs from a directory (dev mode).
     */
    final override val isEnabled: Boolean

    final override val subscription: NamedCount

    final override val productName: String

    init {
        try{
            val result = ManifestReader.readManifestAttributes("Build", "Version", "X-Product")
            isEnabled = result.second
            val props = result.first
            productName = props.get("X-Product")!!
            val version = props.get("Version")!!
            // A missing Build attribute reaches parseInt as null, which also throws
            // NumberFormatException, so it is reported the same way as a non-numeric value.
            val build = try {
                Integer.parseInt(props.get("Build"))
            } catch (ex: NumberFormatException) {
                throw IllegalStateException("Invalid Build value (Must be an integer)", ex)
            }
            subscription = NamedCount(version, build)
        } catch (ex: IOException){
            throw IllegalStateException(ex)
        }

        Log.info("====== Starting edition: {} {} ======", productName, subscription)
    }

    final override val dataDirectory: Path get() =
        PlatformHost.instance.getApplicationDataPath(this).resolve("service")
}
