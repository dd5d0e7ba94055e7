/*
 * Declares the edition's settings and exposes the provider as a static field, so Java code reads
 * EditionInfo.PROVIDER directly.
 */
package com.garvivel.expiry

import com.garvivel.cache.NamedCount
import java.net.URI
import java.nio.file.Path
import java.security.cert.Certificate

interface EditionInfo {
    val isEnabled: Boolean
    val subscription: NamedCount
    val productName: String
    val serverUri: URI
    val certificate: Certificate
    val dataDirectory: Path

    companion object {
        @JvmField
        val PROVIDER: EditionProvider = EditionProvider
    }
}
