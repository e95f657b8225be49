/*
 * Holds a url to look up, its parsed URI, the host-and-port index built from it, the local-only
 * flag and string extras that can be shared across threads.
 */
package app.dns.common;

import com.heytap.httpdns.dnsList.DnsIndex;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A lookup request going down HeyCenter's chain: the url looked up and the flags set on it. */
public class Request {
    private final String url;
    private final URI uri;
    private final DnsIndex dnsIndex;
    private final boolean localDnsOnly;
    private final Map<String, String> extras = new ConcurrentHashMap<>();

    public Request(String url, boolean localDnsOnly) {
        this.url = url;
        this.uri = URI.create(url);
        Integer port = uri.getPort() >= 0 ? Integer.valueOf(uri.getPort()) : "https".equalsIgnoreCase(uri.getScheme()) ? Integer.valueOf(443) : null;
        this.dnsIndex = new DnsIndex(uri.getHost(), port);
        this.localDnsOnly = localDnsOnly;
    }

    public Request(String url) {
        this(url, false);
    }

    public URI getUrl() {
        return uri;
    }

    public String url() {
        return url;
    }

    public DnsIndex dnsIndex() {
        return dnsIndex;
    }

    public boolean isLocalDnsOnly() {
        return localDnsOnly;
    }

    /**
     * A key never put reads as false; values are stored as strings, so putBoolean(k, true) reads
     * back true.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(extras.get(key));
    }

    public void putBoolean(String key, boolean value) {
        extras.put(key, String.valueOf(value));
    }

    public String getString(String key) {
        return extras.get(key);
    }

    /**
     * The backing ConcurrentHashMap rejects null keys and values with a NullPointerException.
     */
    public void putString(String key, String value) {
        extras.put(key, value);
    }
}
