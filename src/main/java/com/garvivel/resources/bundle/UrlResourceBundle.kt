/*
 * Provides a ResourceBundle whose values are URLs, read from a properties-style file located
 * through MappedBundleControl. loadBundle supplies the parsing function, which builds the
 * key-to-URL map that the bundle holds.
 */
package com.garvivel.resources.bundle

import java.io.BufferedReader
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Enumeration
import java.util.HashMap
import java.util.Locale
import java.util.Properties
import java.util.ResourceBundle

class UrlResourceBundle private constructor(
    private val urls: Map<String, URL>
) : ResourceBundle() {

    companion object BundleFactory {
        fun loadBundle(baseName: String, locale: Locale = Locale.getDefault()): UrlResourceBundle {
            return ResourceBundle.getBundle(
                baseName,
                locale,
                MappedBundleControl("com.garvivel.resources.file", "filemap") { inputStream, _, _, url ->
                    // Copy the properties to the map, resolving each value against the bundle URL
                    val inProps = Properties()
                    // Reads the file as UTF-8 rather than the ISO-8859-1 that
                    // Properties.load(InputStream) would assume.
                    BufferedReader(inputStream.reader(StandardCharsets.UTF_8)).use {
                        inProps.load(it)
                    }

                    val map: MutableMap<String, URL> = HashMap(inProps.size)
                    for ((key, value) in inProps) {
                        // Relative values resolve against the file's own URL, e.g.
                        // "logo=img/a.png" in .../res/messages.filemap gives .../res/img/a.png.
                        map[key as String] = URL(url, value as String)
                    }
                    UrlResourceBundle(map)
                }
            ) as UrlResourceBundle
        }
    }

    override fun getKeys(): Enumeration<String> {
        return Collections.enumeration(urls.keys)
    }

    /**
     * Returns null for unknown keys, so ResourceBundle checks the parent bundle and otherwise
     * throws MissingResourceException.
     */
    override fun handleGetObject(key: String): Any? {
        return urls[key]
    }

}
