package com.garvivel.branding

import com.garvivel.cache.CertificateLoader
import com.garvivel.expiry.BaseEdition
import proguard.annotation.Keep
import java.io.ByteArrayInputStream
import java.net.URI
import java.security.cert.Certificate

@Keep
class Edition
    : BaseEdition() {
    // Every server request built from this edition resolves against this base URI, so it keeps its
    // trailing slash.
    // The system property "garvivel.server.uri" points it at another server, such as a local one.
    override val serverUri: URI get() {
        return URI.create(System.getProperty("garvivel.server.uri", "https://api.service.example/app/v1/"))
    }

    // A new certificate is parsed from the bundled PEM bytes on every call.
    override val certificate: Certificate get() {
        return CertificateLoader.loadCertificate(ByteArrayInputStream(pemBytes))
    }
}
