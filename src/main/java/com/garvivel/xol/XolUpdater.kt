/*
 * Downloads an update for a xol file and hands it to storage on one background thread. start
 * borrows the file handle, opens a storage updater handle and submits the work; the task posts the
 * request parameters to the storage url, streams the response into storage chunk by chunk, then
 * applies it and maps the result code. When the task ends, cleanup gives back the file lock and
 * the storage handle and shuts the executor down, under the same monitor as start, so a later
 * start begins afresh.
 */
package com.garvivel.xol

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.engine.XOUpdaterBridge
import com.garvivel.cache.ConnectionCloser
import com.garvivel.cache.ConnectionFactory

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class XolUpdater private constructor(
    private val xolFile: XolFile,
    uri: URI?,
    private val storage: XolStorage
) {

    // the given uri is ignored, the update url is always taken from the storage
    private val uri: URI? = null
    private var updaterHandle: Long = 0
    private var pendingUpdate: ListenableFuture<Boolean?>? = null
    private var executor: ListeningExecutorService? = null
    @Volatile
    private var cancelled = false

    constructor(xolFile: XolFile, bridge: XOUpdaterBridge) : this(xolFile, null, bridge)

    @Synchronized
    fun start(): ListenableFuture<Boolean?> {
        // A second call while an update runs shares the same future instead of starting another.
        if (pendingUpdate != null) {
            return pendingUpdate!!
        }
        val handle = xolFile.acquireHandle()
        // The handle returned by openUpdater is kept for all storage calls; 0 means nothing to update.
        updaterHandle = if (handle != 0L) storage.openUpdater(handle) else 0
        if (updaterHandle == 0L) {
            // Yields null when the lock could not be taken or storage returned no handle; a lock
            // taken for nothing is given back.
            if (handle != 0L) xolFile.releaseLock()
            return Futures.immediateFuture(null)
        }
        // A new single daemon thread per update, named xolupdate-0 and so on, so a pending update
        // does not keep the JVM alive.
        executor = MoreExecutors.listeningDecorator(
            Executors.newSingleThreadExecutor(
                ThreadFactoryBuilder().setDaemon(true).setNameFormat("xolupdate-%d")
                    .build()
            )
        )
        pendingUpdate = executor!!.submit<Boolean?>(Callable { this.runTask(this) })
        return pendingUpdate!!
    }

    /**
     * Runs only from runTask while holding this object's monitor; the pendingUpdate check keeps
     * the lock and storage handle from being released twice.
     */
    private fun cleanup() {
        if (pendingUpdate != null) {
            xolFile.releaseLock()
            pendingUpdate = null
            storage.release(updaterHandle)
            updaterHandle = 0
        }
        executor?.shutdown()
        executor = null
    }

    private fun runUpdate(): Boolean? {
        if (updaterHandle != 0L) {
            var result: UpdateResult = UpdateResult.ERROR
            try {
                result = performUpdate()
                // RESTART allows exactly one more full round; a second RESTART is not OK, so the
                // update reports false.
                if (result == UpdateResult.RESTART) {
                    result = performUpdate()
                }
            } catch (e: IOException) {
                // An IOException leaves result as ERROR, so the future yields false rather than
                // failing.
                XolFile.log.errorWithCause(e, "error while updating xol file")
            }
            return result == UpdateResult.OK
        }
        return null
    }

    @Throws(IOException::class)
    private fun performUpdate(): UpdateResult {
        val body = storage.getRequestParameters(updaterHandle)
        // The url always comes from storage, because the uri field is always null.
        val targetUri: URI = uri ?: URI.create(storage.getUrl()) ?: return UpdateResult.ERROR
        return if (this.download(targetUri, body))
            // A code that StatusCodes does not know counts as OK.
            StatusCodes.fromCode(storage.applyUpdate(updaterHandle))
        else
            UpdateResult.ERROR
    }

    @Throws(IOException::class)
    private fun download(uri: URI, body: ByteArray?): Boolean {
        var url = uri.toURL()
        var attempt = 0
        do {
            val connection =
                ConnectionFactory.openConnection(url, Proxy.NO_PROXY, 10000, 10000) as HttpURLConnection
            connection.setRequestProperty("Accept-Language", Locale.getDefault().language)
            // Redirects are followed by hand below so that each hop resends the body and the hops
            // can be counted.
            connection.setInstanceFollowRedirects(false)
            connection.setAllowUserInteraction(false)
            try {
                if (body != null) {
                    connection.doOutput = true
                    // Fixed-length mode sends the body with a known Content-Length instead of
                    // buffering or chunking it.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8"
                    )
                    val os = connection.getOutputStream()
                    os.write(body)
                    os.flush()
                }
                val code = connection.responseCode
                if (code >= 300 && code <= 399) {
                    val location = connection.getHeaderField("Location")
                    if (location == null) return false
                    // Location may be relative and is resolved against the current url; after the
                    // fifth redirect the loop ends with false.
                    url = URL(url, location)
                    attempt++
                } else {
                    if (connection.responseCode == 200) {
                        val `is` = connection.getInputStream()
                        val readBuffer = ByteArray(4096)
                        // Stops early when cancelled is set or storage refuses a chunk; both paths
                        // return false.
                        while (!cancelled) {
                            val readLength = `is`.read(readBuffer, 0, 4096)
                            // End of stream means the whole body reached storage, the only case
                            // that returns true.
                            if (readLength < 0) return true
                            if (!storage.writeChunk(updaterHandle, readBuffer, readLength)) break
                        }
                    }
                    // Any status other than 200 or 3xx fails the download.
                    return false
                }
            } finally {
                ConnectionCloser.close(connection)
            }
        } while (attempt < 5)
        return false
    }

    /**
     * cleanup runs even when runUpdate throws, and under the updater's monitor so it cannot
     * interleave with start.
     */
    private fun runTask(updater: XolUpdater): Boolean? {
        try {
            return updater.runUpdate()
        } finally {
            synchronized(updater)
            {
                updater.cleanup()
            }
        }
    }
}
