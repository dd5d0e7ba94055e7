/*
 * Loads the white and black lists asynchronously after the base dictionary load, each on its own
 * daemon thread, and exposes them through blocking getters. Each load task opens its list file,
 * runs the list's updater and waits for it when the opened file is invalid, then shuts down its
 * own executor so the thread can end. Cancelling drops both futures before the base cancel, so the
 * getters return null until the next load.
 */
package com.garvivel.filter.xol

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.xol.OpenMode
import com.garvivel.xol.XolFile
import com.garvivel.expiry.EditionInfo
import com.garvivel.desktop.session.PlatformHost
import com.garvivel.engine.XOEngine
import com.garvivel.engine.dictionary.ArffReader
import com.garvivel.engine.dictionary.Dictionary
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class XolListLoader(editionInfo: EditionInfo) : Dictionary() {
    private var whiteListFuture: Future<XolFile>? = null
    private var blackListFuture: Future<XolFile>? = null
    /**
     * Path resolution runs at construction, so a list file that cannot be found or moved into
     * place makes constructing the loader throw.
     */
    private val paths: XolFilePaths = XolFilePaths(
        PlatformHost.instance.getApplicationDataPath(editionInfo).resolve("xols")
    )

    fun cancelAll(): Boolean {
        return cancel()
    }

    /**
     * Blocks until the white list load finishes. Returns null before any load, after cancel, on
     * interrupt, or when the load threw.
     */
    fun getWhiteList(): XolFile? {
        try {
            return whiteListFuture?.get()
        } catch (ignored: InterruptedException) {
        } catch (ignored: ExecutionException) {
            log.error("Async error while loading white list")
        }
        return null
    }

    fun getBlackList(): XolFile? {
        try {
            return blackListFuture?.get()
        } catch (ignored: InterruptedException) {
        } catch (ignored: ExecutionException) {
            log.error("Async error while loading black list")
        }
        return null
    }

    override fun load(file: File, reader: ArffReader) {
        super.load(file, reader)
        val whiteListExecutor = Executors.newSingleThreadExecutor(
            ThreadFactoryBuilder().setDaemon(true).setNameFormat("load-xol-%d").build()
        )
        // Each list gets a separate executor passed to its own task, which calls shutdown on it
        // once done; shutdown still lets the running task finish.
        whiteListFuture = whiteListExecutor.submit(Callable { loadWhiteList(whiteListExecutor) })
        val blackListExecutor = Executors.newSingleThreadExecutor(
            ThreadFactoryBuilder().setDaemon(true).setNameFormat("load-xol-%d").build()
        )
        blackListFuture = blackListExecutor.submit(Callable { loadBlackList(blackListExecutor) })
    }

    override fun cancel(): Boolean {
        whiteListFuture = null
        blackListFuture = null
        return super.cancel()
    }

    private fun loadWhiteList(executor: ExecutorService): XolFile {
        val xol = XOEngine.openFile(paths.getWhiteListPath(), OpenMode.White)

        if (!xol.isValid) {
            log.warn("White list loading failed !")
            val updater = xol.createUpdater()
            try {
                // Waits for the update to complete, but the same XolFile object is returned
                // whatever the update's outcome.
                updater.start().get()
            } catch (ignored: InterruptedException) {
            } catch (e: ExecutionException) {
                log.warnWithCause(e, "White list update failure")
            }
        }

        executor.shutdown()
        return xol
    }

    private fun loadBlackList(executor: ExecutorService): XolFile {
        val xol = XOEngine.openFile(paths.getBlackListPath(), OpenMode.Black)

        if (!xol.isValid) {
            log.warn("Black list loading failed !")
            val updater = xol.createUpdater()
            try {
                updater.start().get()
            } catch (ignored: InterruptedException) {
            } catch (e: ExecutionException) {
                log.warnWithCause(e, "Black list update failure")
            }
        }

        executor.shutdown()
        return xol
    }
}
