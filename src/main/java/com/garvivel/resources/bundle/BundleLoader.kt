/*
 * Declares the callable contract that turns an opened resource stream into a ResourceBundle of
 * type T.
 */
package com.garvivel.resources.bundle

import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.ResourceBundle

interface BundleLoader<T: ResourceBundle> {
    operator fun invoke(
            inputStream: InputStream,
            format: String,
            locale: Locale,
            url: URL
    ) : T
}
