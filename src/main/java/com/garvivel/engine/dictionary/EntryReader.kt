/*
 * Receives decoded records in order: begin, readRecord per record, finish.
 */
package com.garvivel.engine.dictionary

import java.io.DataInputStream

interface EntryReader<T> {
    fun begin(size: Int)
    fun readRecord(record: String, hits: Int, strm: DataInputStream)
    fun finish(): T
}
