/*
 * Reads one X.509 certificate from a stream and closes the stream afterwards, reporting parse
 * failures as IOException.
 */
package com.garvivel.cache

import java.io.IOException
import java.io.InputStream
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

internal object CertificateLoader {
    @JvmStatic
    fun loadCertificate(`is`: InputStream): Certificate =
            `is`.use { `is` ->
                try {
                    // Certificate errors are wrapped so callers handle a single IOException type.
                    // The use block closes the stream on success and on failure alike.
                    val factory = CertificateFactory.getInstance("X.509")
                    factory.generateCertificate(`is`)
                } catch (e: CertificateException) {
                    throw IOException("Invalid certificate", e)
                }
            }

    private val CERTIFICATE_PASSWORD = "password".toCharArray()
}
