package com.garvivel.proxy

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelPipeline
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.util.concurrent.Future

/**
 * A Netty server on host:port; each accepted connection gets the pipeline that initPipeline builds.
 */
abstract class HttpServerBase(private val host: String, private val port: Int) {

    /**
     * A single boss thread accepts connections; the worker group, with its default thread count,
     * serves them.
     */
    private val bossGroup = NioEventLoopGroup(1)
    private val workerGroup = NioEventLoopGroup()

    protected abstract fun initPipeline(pipeline: ChannelPipeline)

    /**
     * Returns before the bind completes; wait on or listen to the future to see bind failures.
     */
    fun bind(): ChannelFuture = ServerBootstrap()
        .group(bossGroup, workerGroup)
        .channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
            // Runs once per accepted connection, so each connection gets its own handlers unless a
            // handler is Sharable.
            override fun initChannel(ch: SocketChannel) = initPipeline(ch.pipeline())
        })
        .bind(host, port)

    /** Closes the listening socket and every connection; the future completes once all threads have ended. */
    fun shutdown(): Future<*>? {
        bossGroup.shutdownGracefully()
        return workerGroup.shutdownGracefully()
    }
}
