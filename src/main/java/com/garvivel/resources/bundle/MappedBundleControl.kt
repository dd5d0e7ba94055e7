/*
 * Customizes ResourceBundle lookup so that a single format is read from a resource file with a
 * mapped suffix and parsed by a caller-supplied loader function. The public constructors build a
 * one-entry format-to-suffix map. getFormats reports that format, and newBundle turns the base
 * name and locale into a resource name, opens it through the class loader and passes the stream to
 * the loader. A format without a usable suffix falls back to standard Control loading.
 */
package com.garvivel.resources.bundle

import com.garvivel.cache.TextChecks
import java.io.InputStream
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.ResourceBundle

class MappedBundleControl<T: ResourceBundle> private constructor(
    map: Map<String, String>,
    private val loader: (InputStream, String, Locale, URL) -> T
): ResourceBundle.Control() {

    constructor(format: String, url: String, loader: (InputStream, String, Locale, URL) -> T): this(singletonMap(format, url), loader)

    constructor(format: String, url: String, loader: BundleLoader<T>): this(
        singletonMap(format, url),
        { stream, bundleFormat, bundleLocale, resource -> loader(stream, bundleFormat, bundleLocale, resource) }
    )

    private companion object BundleMaps {
        private fun singletonMap(format: String, url: String): Map<String, String> {
            return Collections.singletonMap(format, url)
        }
    }

    private val formats = ArrayList(map.keys)
    private val fileNames: Map<String, String > = HashMap(map)

    override fun getFormats(baseName: String): MutableList<String> {
        return Collections.unmodifiableList(formats)
    }

    override fun newBundle(baseName: String, locale: Locale, format: String, loader: ClassLoader, reload: Boolean): T? {
        // formats without a usable mapped file name are loaded the default way
        val fileName = fileNames[format]
        if (fileName == null || !TextChecks.isNotEmpty(fileName)) {
            return super.newBundle(baseName, locale, format, loader, reload) as T?
        }

        // For example, base name "messages" with locale fr becomes "messages_fr", then resource
        // "messages_fr.filemap"; a name containing "://" or a missing resource yields null, so
        // getBundle tries the next candidate locale.
        return toBundleName(baseName, locale)!!
                .takeIf { !it.contains("://") }
                ?.let { toResourceName(it, fileName) }
                ?.let { loader.getResource(it) }
                ?.let { resource ->
                    resource.openConnection()
                            ?.apply {  if (reload) useCaches = false }
                            ?.getInputStream()
                            ?.use {
                                // The use block closes the stream once the loader returns or
                                // throws.
                                this.loader(it, format, locale, resource)
                            }
                }
    }
}
