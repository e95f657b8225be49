package com.heytap.httpdns.serverHost;

/** One answer of the HTTPDNS or ALLNET server: whether it came back well, its body and error. */
public final class ServerHostResponse {
    /**
     * Set once. A request's parser reads the whole response and decides what counts as a result.
     */
    private final boolean success;
    private final String body;
    private final String error;

    public ServerHostResponse(boolean success, String body, String error) {
        this.success = success;
        this.body = body;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public String body() {
        return body;
    }

    public String error() {
        return error;
    }
}
