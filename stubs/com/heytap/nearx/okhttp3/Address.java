// Stand-in for the HTTP client fork's address: the host and port connections are pooled under.
package com.heytap.nearx.okhttp3;

public final class Address {
    private final HttpUrl url;

    public Address(HttpUrl url) {
        this.url = url;
    }

    public HttpUrl url() {
        return url;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Address && ((Address) other).url.host().equalsIgnoreCase(url.host())
                && ((Address) other).url.port() == url.port();
    }

    @Override
    public int hashCode() {
        return url.host().toLowerCase().hashCode() * 31 + url.port();
    }
}
