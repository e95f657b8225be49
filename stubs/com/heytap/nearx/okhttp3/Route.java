// Stand-in for the HTTP client fork's route: an address reached through a proxy at one socket address.
package com.heytap.nearx.okhttp3;

import java.net.InetSocketAddress;
import java.net.Proxy;

public final class Route {
    private final Address address;
    private final Proxy proxy;
    private final InetSocketAddress socketAddress;

    public Route(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    public Address address() {
        return address;
    }

    public Proxy proxy() {
        return proxy;
    }

    public InetSocketAddress socketAddress() {
        return socketAddress;
    }
}
