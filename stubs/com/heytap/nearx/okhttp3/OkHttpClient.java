// Stand-in for the HTTP client fork's client: its interceptors, connection pool and retry/redirect switches.
package com.heytap.nearx.okhttp3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OkHttpClient {
    private final List<Interceptor> interceptors;
    private final ConnectionPool connectionPool;
    private final boolean followRedirects;
    private final boolean retryOnConnectionFailure;

    public OkHttpClient() {
        this(new Builder());
    }

    OkHttpClient(Builder builder) {
        interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
        connectionPool = builder.connectionPool;
        followRedirects = builder.followRedirects;
        retryOnConnectionFailure = builder.retryOnConnectionFailure;
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    public ConnectionPool connectionPool() {
        return connectionPool;
    }

    public boolean followRedirects() {
        return followRedirects;
    }

    public boolean retryOnConnectionFailure() {
        return retryOnConnectionFailure;
    }

    public static class Builder {
        final List<Interceptor> interceptors = new ArrayList<>();
        ConnectionPool connectionPool = new ConnectionPool();
        boolean followRedirects = true;
        boolean retryOnConnectionFailure = true;

        /** The live, modifiable list of application interceptors. */
        public List<Interceptor> interceptors() {
            return interceptors;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public Builder followRedirects(boolean follow) {
            followRedirects = follow;
            return this;
        }

        public Builder retryOnConnectionFailure(boolean retry) {
            retryOnConnectionFailure = retry;
            return this;
        }

        public OkHttpClient build() {
            return new OkHttpClient(this);
        }
    }
}
