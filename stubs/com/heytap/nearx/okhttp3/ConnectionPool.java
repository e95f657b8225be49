// Stand-in for the HTTP client fork's connection pool: open connections kept per address.
package com.heytap.nearx.okhttp3;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConnectionPool {
    private final Map<Address, List<Socket>> connections = new HashMap<>();

    /** Takes an opened connection in under its address. */
    public synchronized void put(Address address, Socket socket) {
        connections.computeIfAbsent(address, a -> new ArrayList<>()).add(socket);
    }

    /** Drops one connection, closing it. */
    public synchronized void remove(Address address, Socket socket) {
        List<Socket> list = connections.get(address);
        if (list != null && list.remove(socket) && list.isEmpty()) connections.remove(address);
        close(socket);
    }

    /** Closes and drops every connection to the address. */
    public synchronized void evict(Address address) {
        List<Socket> list = connections.remove(address);
        if (list != null) for (Socket socket : list) close(socket);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
