// Stand-in for the HTTP client fork's parsed URL (scheme, host, port).
package com.heytap.nearx.okhttp3;

import java.net.URI;

public final class HttpUrl {
    private final URI uri;

    private HttpUrl(URI uri) {
        this.uri = uri;
    }

    public static HttpUrl get(String url) {
        URI uri = URI.create(url);
        if (uri.getHost() == null) throw new IllegalArgumentException("no host in " + url);
        return new HttpUrl(uri);
    }

    public String host() {
        return uri.getHost();
    }

    public int port() {
        return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
