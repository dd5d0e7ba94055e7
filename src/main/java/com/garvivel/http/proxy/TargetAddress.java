/*
 * Host and port value that compares the host string exactly. Hosts that differ only in letter case
 * therefore count as different targets and get separate connections.
 */
package com.garvivel.http.proxy;

/**
 * An immutable value class representing a HTTP target
 */
public final class TargetAddress {
    public TargetAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public final int      port;
    public final String   host;

    public final String toString() {
        return host+":"+port;
    }

    @Override
    public final int hashCode() {
        // Equal addresses hash equally. Different ones can collide, for example when host hashes
        // differ by one and the ports differ by one in the other direction.
        return host.hashCode() + port;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TargetAddress)) return false;
        TargetAddress other = (TargetAddress) o;
        return other.host.equals(host) && other.port == port;
    }
}
