package com.heytap.httpdns.dnsList;

/** The key of a lookup: the host and, when the url names one, its port. */
public class DnsIndex {
    private final String host;
    /**
     * Boxed so it can be null. equals is not overridden, so two indexes with the same host and
     * port are not equal.
     */
    private final Integer port;

    public DnsIndex(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    public String host() {
        return host;
    }

    public Integer port() {
        return port;
    }
}
