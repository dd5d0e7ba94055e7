package com.garvivel.proxy.handler

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelInboundHandlerAdapter

/**
 * One instance is shared by all proxy connections. The block pages carry their whole content, so no
 * local resource is served here and every message passes on unchanged.
 */
@ChannelHandler.Sharable
class ResourceHandler : ChannelInboundHandlerAdapter()
