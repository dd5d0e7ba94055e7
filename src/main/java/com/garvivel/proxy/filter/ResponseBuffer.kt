/*
 * Gathers the body chunks of one HTTP response into a composite buffer, including a body the
 * response object carries itself. addContent reports whether collecting may continue; reference
 * counting forwards to the composite, so one release frees every chunk.
 */
package com.garvivel.proxy.filter

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufAllocator
import io.netty.handler.codec.http.HttpContent
import io.netty.handler.codec.http.HttpResponse
import io.netty.util.ReferenceCounted

/** A HttpResponse with all of its HttpContent. */
class ResponseBuffer(private val response: HttpResponse, allocator: ByteBufAllocator) : ReferenceCounted {
    private val composite = allocator.compositeBuffer()
    init {
        if (response is HttpContent) {
            addContent(response)
        }
    }

    fun getResponse(): HttpResponse = response
    /**
     * Returns false once 262144 or more bytes are held; the chunk that crosses the limit is still
     * kept.
     */
    fun addContent(content: HttpContent): Boolean {
        val buf = content.content()
        if (buf != null && buf.readableBytes() > 0) {
            // The composite takes ownership of the chunk; the writer index is advanced by hand so
            // the added bytes become readable.
            composite.addComponent(buf)
            composite.writerIndex(composite.writerIndex() + buf.readableBytes())
        }
        // At most 256 KiB are collected.
        return composite.readableBytes() < 262144
    }

    fun readableBytes(): Int = composite.readableBytes()
    fun getContent(): ByteBuf = composite

    override fun refCnt() = composite.refCnt()
    override fun touch() = apply { composite.touch() }
    override fun touch(hint: Any) = apply { composite.touch(hint) }

    override fun release() = composite.release()
    override fun release(decrement: Int) = composite.release(decrement)
    override fun retain() = apply { composite.retain() }
    override fun retain(increment: Int) = apply { composite.retain(increment) }
}
