/*
 * Immutable description of one request, assembled by the nested Builder and consumed by
 * NetTool.execute. The builder starts with GET and 15000 ms connect and read timeouts. build
 * checks only that url and method are non-empty, then assigns every field by reference, so later
 * changes to the header map or data array given to the builder show through in the request.
 */
package com.ixtavio.cmn.an.net;

import com.ixtavio.cmn.an.tool.StringTool;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request for NetTool. protocol names the TLS protocol (such as "TLSv1.2") used for https
 * when no sslSocketFactory is given; timeouts are in milliseconds.
 */
public final class NetRequest {

    public final String url;
    public final String method;
    public final Map<String, String> headerMap;
    /**
     * When non-null, NetTool sends these bytes as the request body; when null, no body is written.
     */
    public final byte[] data;
    /**
     * When set, it takes precedence over protocol, and protocol is then ignored.
     */
    public final SSLSocketFactory sslSocketFactory;
    public final HostnameVerifier hostnameVerifier;
    public final String protocol;
    public final int connectTimeout;
    /**
     * Passed straight to HttpURLConnection, where 0 means wait without limit.
     */
    public final int readTimeout;

    private NetRequest(Builder b) {
        url = b.url;
        method = b.method;
        headerMap = b.headerMap;
        data = b.data;
        sslSocketFactory = b.sslSocketFactory;
        hostnameVerifier = b.hostnameVerifier;
        protocol = b.protocol;
        connectTimeout = b.connectTimeout;
        readTimeout = b.readTimeout;
    }

    public static final class Builder {
        private String url;
        private String method = "GET";
        private Map<String, String> headerMap;
        private byte[] data;
        private SSLSocketFactory sslSocketFactory;
        private HostnameVerifier hostnameVerifier;
        private String protocol;
        /**
         * 15000 ms, that is 15 seconds, for both connect and read unless overridden.
         */
        private int connectTimeout = 15000;
        private int readTimeout = 15000;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setHeaderMap(Map<String, String> headerMap) {
            this.headerMap = headerMap;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        public Builder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
            this.hostnameVerifier = hostnameVerifier;
            return this;
        }

        public Builder setProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /** Throws IllegalArgumentException when the url or method is empty. */
        public NetRequest build() {
            // For example setUrl("") or setMethod(null) makes build throw, while an unparseable
            // url passes here and fails only in NetTool.execute.
            if (StringTool.isNullOrEmpty(url) || StringTool.isNullOrEmpty(method)) {
                throw new IllegalArgumentException("url and method are required");
            }
            // The builder stays usable, and each build snapshots its field values at that moment.
            return new NetRequest(this);
        }
    }
}
