package com.nearme.instant.router.request;

import com.nearme.instant.router.Instant;
import com.nearme.instant.router.callback.Callback;

import java.util.HashMap;
import java.util.Map;

public final class RequestBuilder {

    /**
     * Package-private, so the request classes in this package read these fields directly. The maps
     * are never null, and a repeated key keeps its last value.
     */
    Map<String, String> queryParams = new HashMap<>();
    Map<String, String> headers = new HashMap<>();
    Map<String, String> extraParams = new HashMap<>();
    Map<String, String> options = new HashMap<>();
    /**
     * callback and url stay null unless they are set.
     */
    Callback callback;
    String url;

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder addQueryParam(String key, String value) {
        queryParams.put(key, value);
        return this;
    }

    public RequestBuilder addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public RequestBuilder addExtraParam(String key, String value) {
        extraParams.put(key, value);
        return this;
    }

    public RequestBuilder addOption(String key, String value) {
        options.put(key, value);
        return this;
    }

    public RequestBuilder setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /** A request routed by a param map: the url's map with the query params over it. */
    public Instant.Req buildMap() {
        return new MapRequest(this);
    }

    /** A request for an engine url, sent through the engine router where one is installed. */
    public Instant.Req buildEngine() {
        return new EngineRequest(this);
    }
}
