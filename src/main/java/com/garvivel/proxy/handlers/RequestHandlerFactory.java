/*
 * Chooses the relay handler for each proxied request. CONNECT requests get a TunnelHandler, and
 * every other method gets an HttpProxyHandler, which rewrites and forwards HTTP messages.
 */
package com.garvivel.proxy.handlers;

import com.garvivel.http.proxy.HttpDispatcher;
import com.garvivel.http.proxy.RelayHandler;
import com.garvivel.http.proxy.TargetAddress;
import com.garvivel.http.proxy.TunnelHandler;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

public class RequestHandlerFactory extends HttpDispatcher {

    @Override
    protected RelayHandler resolveTarget(HttpRequest req, TargetAddress addr) {
        if (req.method().equals(HttpMethod.CONNECT))
            return new TunnelHandler();

        return new HttpProxyHandler();
    }

}
