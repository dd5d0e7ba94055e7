/*
 * Exposes the context's proxy handler as a RequestFilterHandler, throwing if it is another type.
 */
package com.garvivel.lists.update

import com.garvivel.proxy2.ProxyHandler
import io.netty.channel.ChannelHandlerContext

val ChannelHandlerContext.requestFilter: RequestFilterHandler
    get() = ProxyHandler.getHandler(this) as RequestFilterHandler
