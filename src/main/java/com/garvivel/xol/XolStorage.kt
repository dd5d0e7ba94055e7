package com.garvivel.xol

/**
 * Storage operations an updater uses, keyed by the handle from sizeOf.
 */
interface XolStorage {

    fun sizeOf(handle: Long): Long
    fun release(handle: Long)
    fun getUrl(): String
    fun readBytes(handle: Long): ByteArray?
    fun writeChunk(handle: Long, data: ByteArray?, dataLength: Int): Boolean
    fun getFlags(handle: Long): Int
}
