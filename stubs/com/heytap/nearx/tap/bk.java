// Stand-in for the HTTP client fork's stream allocation: the connection one request holds from the pool.
package com.heytap.nearx.tap;

import com.heytap.nearx.okhttp3.Address;
import com.heytap.nearx.okhttp3.ConnectionPool;
import com.heytap.nearx.okhttp3.Route;

import java.io.IOException;
import java.net.Socket;

public final class bk {
    public final Address a_4;
    private final ConnectionPool pool;
    private Socket connection;

    public bk(ConnectionPool pool, Address address) {
        this.pool = pool;
        this.a_4 = address;
    }

    /** Connects over the route and puts the connection in the pool. */
    public synchronized Socket a(Route route) throws IOException {
        Socket socket = new Socket();
        socket.connect(route.socketAddress());
        pool.put(a_4, socket);
        connection = socket;
        return socket;
    }

    /** Releases and closes the held connection, so a retry connects anew. */
    public synchronized void e() {
        if (connection != null) pool.remove(a_4, connection);
        connection = null;
    }
}
