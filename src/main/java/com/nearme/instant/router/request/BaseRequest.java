/*
 * Abstract request base that takes its target url, maps and callback from a RequestBuilder;
 * subclasses read these package-private fields.
 */
package com.nearme.instant.router.request;

import com.nearme.instant.router.Instant;
import com.nearme.instant.router.callback.Callback;

import java.util.Map;

public abstract class BaseRequest extends Instant.Req {

    Map<String, String> queryParams;
    Map<String, String> headers;
    Map<String, String> extraParams;
    Map<String, String> options;
    Callback callback;
    String url;

    /**
     * Assigns map references, not copies, so a subclass that edits a map also changes the
     * builder's map.
     */
    BaseRequest(RequestBuilder builder) {
        this.queryParams = builder.queryParams;
        this.headers = builder.headers;
        this.extraParams = builder.extraParams;
        this.options = builder.options;
        this.callback = builder.callback;
        this.url = builder.url;
    }
}
