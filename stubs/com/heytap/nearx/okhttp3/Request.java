// Stand-in for the HTTP client fork's request: url, headers and typed tags.
package com.heytap.nearx.okhttp3;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Request {
    private final HttpUrl url;
    private final Map<String, String> headers;
    private final Map<Class<?>, Object> tags;

    private Request(Builder builder) {
        url = builder.url;
        headers = Collections.unmodifiableMap(new TreeMap<>(builder.headers));
        tags = Collections.unmodifiableMap(new LinkedHashMap<>(builder.tags));
    }

    public HttpUrl url() {
        return url;
    }

    public HttpUrl getUrl() {
        return url;
    }

    public String header(String name) {
        return headers.get(name);
    }

    public Map<String, String> headers() {
        return headers;
    }

    public <T> T tag(Class<? extends T> type) {
        return type.cast(tags.get(type));
    }

    public Builder newBuilder() {
        Builder builder = new Builder().url(url);
        builder.headers.putAll(headers);
        builder.tags.putAll(tags);
        return builder;
    }

    public static final class Builder {
        private HttpUrl url;
        private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final Map<Class<?>, Object> tags = new LinkedHashMap<>();

        public Builder url(String url) {
            return url(HttpUrl.get(url));
        }

        public Builder url(HttpUrl url) {
            this.url = url;
            return this;
        }

        /** Sets the header, replacing any value it had. */
        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public <T> Builder tag(Class<? super T> type, T tag) {
            tags.put(type, tag);
            return this;
        }

        public Request build() {
            if (url == null) throw new IllegalStateException("url == null");
            return new Request(this);
        }
    }
}
