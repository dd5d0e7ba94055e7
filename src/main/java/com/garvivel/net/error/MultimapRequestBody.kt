/*
 * Collects name/value parameters in a multimap and serializes them once, through the subclass's
 * serialize, on the first getBytes. The bytes are cached after that, and any further parameters
 * are rejected.
 */
package com.garvivel.net.error

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap

internal abstract class MultimapRequestBody : RequestBody() {
    /**
     * Rejecting additions after serialization keeps the cached bytes from going stale; error
     * throws IllegalStateException.
     */
    final override fun addParameter(name: String, value: String?) {
        if (cachedBytes != null)
            error("Body already finalized.")
        fields.put(name, value)
    }
    final override fun getBytes(): ByteArray {
        if (cachedBytes == null)
            cachedBytes = serialize(fields)

        return cachedBytes!!
    }

    private var cachedBytes: ByteArray? = null
    private val fields = ArrayListMultimap.create<String, Any?>()

    protected abstract fun serialize(multimap: Multimap<String, Any?>): ByteArray
}
