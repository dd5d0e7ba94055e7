package com.garvivel.http.proxy;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * A channel initializer for the outbound channel.
 * It lets the relay handler attach a forwarder that passes everything received on that channel to the relay.
 */
final class ConnectInitializer extends ChannelInitializer {

    /**
     * Kept although only the relay is used when the channel is initialized.
     */
    private ProxyConnection connection;
    private RelayHandler    relay;

    ConnectInitializer(ProxyConnection connection, RelayHandler relay) {
        this.connection = connection;
        this.relay = relay;
    }

    @Override
    public final void initChannel(Channel ch) {
        // The cast holds because the bootstrap uses the client channel's class, a socket channel.
        relay.attachForwarder((SocketChannel) ch);
    }

}
