/*
 * Wraps one xol file opened through the bridge at construction, answering validity and per-url
 * flag lookups. The same handle is lent to one updater at a time: lockCount is 1 while free and 0
 * while held, so each successful acquireHandle must be paired with releaseLock. A nonzero handle
 * is closed in finalize.
 */
package com.garvivel.xol

import com.garvivel.cache.LoggerWrapper
import com.garvivel.engine.XOFileBridge

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class XolFile(path: File, mode: OpenMode, bridge: XOFileBridge) {

    private val bridge: XolBridge = bridge
    private var handle = this.bridge.openFile(path.absolutePath, mode.ordinal)
    private val lockCount = AtomicInteger(1)

    protected fun finalize() {
        if (handle != 0L) {
            bridge.closeFile(handle)
            handle = 0
        }
    }

    val isValid: Boolean
        get() {
            // The file is loaded first; a failed load reports invalid without asking isValid.
            return if (bridge.load(handle)) bridge.isValid(handle) else false
        }

    fun findUrlEntry(url: String): OptionSet? {
        try {
            val flags = bridge.lookupUrlFlags(handle, url)
            // 0xFFFF from the bridge means the url has no entry; other values are read as XolFlag
            // bits.
            return if (flags == 0xFFFF) null else OptionSet(flags)
        } catch (e: IllegalArgumentException) {
            log.warnWithCause(e, "xol url check failed")
            return null
        }
    }

    fun createUpdater(): XolUpdater {
        return bridge.createUpdater(this)
    }

    fun acquireHandle(): Long {
        // Returns 0 when no file is open or another updater holds the handle; the compare-and-set
        // lets only one caller win.
        return if (handle != 0L && lockCount.compareAndSet(1, 0)) handle else 0
    }

    fun releaseLock() {
        // Fails and logs when the handle was not held, leaving the count unchanged.
        if (!lockCount.compareAndSet(0, 1)) {
            log.error("trying to unlock xol list but was not locked.")
        }
    }

    companion object {
        val log = LoggerWrapper.getLoggerFor("com.garvivel", "XolFile");
    }
}
