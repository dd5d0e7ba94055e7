/*
 * Callback that ProxyHandler runs when a user event implementing it arrives.
 */
package com.garvivel.proxy2;

import io.netty.channel.ChannelHandlerContext;

interface ProxyEvent {
    void handle(ChannelHandlerContext ctx);
}
