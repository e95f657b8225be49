package com.ixtavio.cmn.an.net;

import java.io.InputStream;
import java.util.Map;

/**
 * A response from NetTool.execute. headerMap holds each header's last value under a
 * case-insensitive name; contentLength is -1 when unknown; inputStream is the body (the error body
 * for codes from 400), open until NetTool.shutdown(taskCode).
 */
public final class NetResponse {

    /**
     * From getResponseCode, which returns -1 when the reply isn't valid HTTP.
     */
    public int code;
    public Map<String, String> headerMap;
    public long contentLength;
    /**
     * May be null for codes from 400 when the server sent no error body.
     */
    public InputStream inputStream;
}
