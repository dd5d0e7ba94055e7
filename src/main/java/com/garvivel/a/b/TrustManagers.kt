package com.garvivel.a.b

import java.security.KeyStore
import java.security.cert.Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS helpers: trust managers built from given certificates, and SSL contexts using them.
 */
object TrustManagers {
    /**
     * A trust manager that accepts chains ending at one of [certificates]; unless [strict], the
     * JVM's default trusted roots are accepted as well.
     */
    fun trustManagerFor(certificates: List<Certificate>, strict: Boolean): X509TrustManager {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null creates an empty key store, which must exist before entries can be
        // set.
        keyStore.load(null, null)
        // The aliases ca0, ca1 and so on keep each certificate a separate entry; a repeated alias
        // would replace the earlier one.
        certificates.forEachIndexed { i, certificate -> keyStore.setCertificateEntry("ca$i", certificate) }
        if (!strict) {
            val defaults = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null key store makes this factory use the JVM's default trusted roots.
            defaults.init(null as KeyStore?)
            defaults.trustManagers.filterIsInstance<X509TrustManager>().forEach { tm ->
                tm.acceptedIssuers.forEachIndexed { i, certificate -> keyStore.setCertificateEntry("default$i", certificate) }
            }
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        // first() throws NoSuchElementException if the factory yields no X509 manager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * A TLS context that checks servers with [trustManager].
     */
    fun sslContextFor(trustManager: TrustManager): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
}
