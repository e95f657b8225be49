// Stand-in for the HTTP client fork's response: status code and headers of a request.
package com.heytap.nearx.okhttp3;

import java.util.Map;
import java.util.TreeMap;

public final class Response {
    private final Request request;
    private final int code;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Response(Request request, int code, Map<String, String> headers) {
        this.request = request;
        this.code = code;
        this.headers.putAll(headers);
    }

    public Request request() {
        return request;
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public String header(String name) {
        return headers.get(name);
    }
}
