package com.garvivel.xol

/**
 * Storage operations an updater uses, keyed by the updater handle from openUpdater.
 */
interface XolStorage {

    fun openUpdater(file: Long): Long
    fun release(handle: Long)
    fun getUrl(): String
    fun getRequestParameters(handle: Long): ByteArray?
    fun writeChunk(handle: Long, data: ByteArray?, dataLength: Int): Boolean
    fun applyUpdate(handle: Long): Int
}
