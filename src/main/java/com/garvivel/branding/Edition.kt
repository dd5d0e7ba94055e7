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
    override fun getServerUri(): URI {
        return URI.create("https://api.service.example/app/v1/")
    }

    // A new certificate is parsed from the bundled PEM bytes on every call.
    override fun getCertificate(): Certificate {
        return CertificateLoader.loadCertificate(ByteArrayInputStream(pemBytes))
    }
}
