/*
 * Operations on an opened xol file, each keyed by the long handle that openFile returns.
 */
package com.garvivel.xol

interface XolBridge {

    fun openFile(name: String, mode: Int): Long
    fun closeFile(handle: Long)
    fun load(handle: Long): Boolean
    fun isValid(handle: Long): Boolean
    fun lookupUrlFlags(handle: Long, url: String): Int
    fun createUpdater(file: XolFile): XolUpdater
}
