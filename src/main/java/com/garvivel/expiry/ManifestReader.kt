/*
 * Reads named build attributes either from a manifest.properties file in the working directory,
 * when the code runs from a class directory, or from the main attributes of the JAR manifest it
 * was loaded from. Both paths keep only requested keys whose trimmed value passes
 * TextChecks.isNotEmpty, and the returned flag is true only for the directory case.
 */
package com.garvivel.expiry

import com.garvivel.cache.TextChecks
import com.garvivel.logging.Log
import kotlin.text.trim
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.HashMap
import java.util.Properties
import java.util.jar.JarFile
import kotlin.Pair

object ManifestReader {

    private fun loadProperties(vararg keys: String): Map<String, String>{
        Files.newBufferedReader(Paths.get("manifest.properties"), StandardCharsets.UTF_8).use { buff->
            val props = Properties()
            props.load(buff)
            return HashMap<String, String>().apply{
                for (key in keys){
                    // A key absent from the file is skipped.
                    val value = props.getProperty(key)?.trim() ?: continue
                    if (TextChecks.isNotEmpty(value)){
                        put(key, value)
                    }
                }
            }
        }
    }

    fun readManifestAttributes(vararg keys: String): Pair<Map<String, String>, Boolean>{
        // Read manifest
        val location = BaseEdition::class.java.protectionDomain.codeSource.location
            ?: throw IllegalStateException("Code file not found, but required to work in this mode")

        val codeFile: Path = Paths.get(location.toURI())

        // A directory code source means unpackaged classes; a JAR path goes to the else branch.
        if (Files.isDirectory(codeFile)){
            Log.info("Dev mode detected. Loading devenv !")
            return Pair(loadProperties(*keys), true)
        } else {
            val jar = JarFile(codeFile.toFile())
            val attribs = jar.manifest.mainAttributes
            val props = HashMap<String, String>()
            for (key in keys){
                // Keys absent from the manifest give null and are skipped, as in loadProperties.
                attribs.getValue(key)?.trim()?.let {value->
                    if (TextChecks.isNotEmpty(value)){
                        props[key] = value
                    }
                }
            }
            return Pair(props, false)
        }
    }
}
