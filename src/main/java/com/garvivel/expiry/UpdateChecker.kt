/*
 * Periodically asks the update endpoint for a new installer and, when one is offered, downloads
 * it, verifies it against the configured certificate and hands it to the platform installer. start
 * launches the repeating check through the SyncService and stop cancels it; a check sends a
 * request only when an auth token is stored. The JSON response must carry both a URL and a
 * signature, and a file that fails SHA256withECDSA verification is deleted instead of launched.
 */
package com.garvivel.expiry

import com.google.common.io.MoreFiles
import com.garvivel.cache.ByteSearch
import com.garvivel.cache.ConnectionCloser
import com.garvivel.cache.NativeLibraries
import com.garvivel.cache.launchRepeating
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.expiry.ServiceLogHolder.SERVICE_LOGGER
import com.garvivel.json.Bundle
import com.garvivel.json.JsonException
import com.garvivel.net.error.HttpRequest2
import com.garvivel.net.error.RequestException
import com.garvivel.net.error.ResponseHandler
import com.garvivel.net.http.RestResponse
import com.garvivel.net.http.WebUtils
import kotlinx.coroutines.Job
import java.io.IOException
import java.net.MalformedURLException
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.cert.Certificate
import java.util.Base64
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

class UpdateChecker(private val context: SyncService) {

    private val certificate: Certificate = context.settings.certificate
    private var job: Job? = null

    fun start(){
        // The check receives this instance because the update logic lives in the companion object.
        job = context.launchRepeating(5.minutes, 12.hours) { checkForUpdates(this@UpdateChecker) }
    }

    fun stop(){
        job?.cancel()
        job = null
    }

    private fun verifySignature(file: Path, signatureB64: String): Boolean {
        val sig: Signature = try {
            Signature.getInstance("SHA256withECDSA")
        } catch (e: NoSuchAlgorithmException) {
            throw AssertionError("Corrupted installation.")
        }

        // initVerify takes the certificate's public key, so the update must be signed by the
        // matching private key.
        sig.initVerify(certificate)

        val source = MoreFiles.asByteSource(file)
        // Streams the whole file through the Signature in chunks rather than loading it at once.
        source.read(SignatureByteProcessor(sig))
        // The signature string from the server is standard Base64 and is decoded to raw signature
        // bytes here.
        return sig.verify(Base64.getDecoder().decode(signatureB64))
    }

    companion object {

        fun checkForUpdates(checker: UpdateChecker) {
            val token = checker.context.licenseStore.authToken
            // Without an auth token nothing is sent at all.
            if (!token.isNullOrEmpty()) {

                val request = HttpRequest2.create("update").apply {
                    setHeader("X-Software-Token", checker.context.licenseStore.authToken)
                    addFormField("version", checker.context.settings.subscription.describe(false))
                    addFormField("arch", NativeLibraries.getArch().name)
                }
                // JSON and URL errors inside the handler are rethrown as RequestException, while
                // an empty body or a missing field simply ends the check.
                checker.context.publish(ResponseHandler(request) { response: RestResponse ->
                    if (response.hasBody) {
                        try {
                            response.body?.let {
                                val json = Bundle(it)
                                val url = json.optString("url")
                                val signature = json.optString("signature")
                                if (!url.isNullOrEmpty() && !signature.isNullOrEmpty()) {
                                    installUpdate(checker, URL(url!!), signature!!)
                                }
                            }
                        } catch (ex: JsonException) {
                            throw RequestException(ex)
                        } catch (ex: MalformedURLException) {
                            throw RequestException(ex)
                        }
                    }
                })
            }
        }

        fun installUpdate(checker: UpdateChecker, updateUrl: URL, signature: String) {
            try {
                // IO, key and signature errors from download or verification are logged and not
                // rethrown.
                val updaterFile = downloadToTempFile(updateUrl)
                if (checker.verifySignature(updaterFile, signature)) {
                    PlatformHost.instance.launchInstaller(updaterFile, signature)
                } else {
                    SERVICE_LOGGER.warn("Update signature invalid !")
                    // A file that fails verification is removed from the temp directory.
                    Files.delete(updaterFile)
                }

            } catch (e: IOException) {
                SERVICE_LOGGER.errorWithCause(e, "Update download error")
            } catch (e: InvalidKeyException) {
                SERVICE_LOGGER.errorWithCause(e, "Update download error")
            } catch (e: SignatureException) {
                SERVICE_LOGGER.errorWithCause(e, "Update download error")
            }

        }

        @Throws(IOException::class)
        private fun downloadToTempFile(url: URL): Path {
            // Opened directly, without a proxy.
            val connection: URLConnection = WebUtils.openConnection(url, -1, -1, Proxy.NO_PROXY)
            try {
                val output = Files.createTempFile("updater", ".exe")
                try {
                    // Only TRUNCATE_EXISTING is given, which works because createTempFile has
                    // already created the file.
                    Files.newOutputStream(output, StandardOpenOption.TRUNCATE_EXISTING).use { out ->
                        ByteSearch.copy(connection.getInputStream(), out, true)
                    }
                } catch (e: IOException) {
                    // A partial download is deleted before the error propagates; the connection is
                    // closed by the finally block on every path.
                    Files.delete(output)
                    throw e
                }
                return output
            } finally {
                ConnectionCloser.close(connection)
            }
        }
    }
}
