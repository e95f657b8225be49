/*
 * Executes a NetRequest over HttpURLConnection and returns a NetResponse whose body stream is
 * still open. Each connection is kept in a static map under its task code until shutdown removes
 * and disconnects it. Callers take a code from getTaskCode, call execute with it, read the body,
 * then call shutdown with the same code. Redirects are returned to the caller as 3xx responses
 * rather than followed.
 */
package com.ixtavio.cmn.an.net;

import android.content.Context;

import com.ixtavio.cmn.an.tool.StringTool;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Runs requests over HttpURLConnection, one connection per task code, and never follows redirects
 * itself. shutdown(taskCode) releases that task's connection.
 */
public final class NetTool {

    /**
     * Codes start at 1 and increase by one per call, so each code is unique within the process.
     */
    private static final AtomicLong TASK_CODES = new AtomicLong();
    private static final Map<Long, HttpURLConnection> CONNECTIONS = new ConcurrentHashMap<>();

    private NetTool() {
    }

    public static long getTaskCode() {
        return TASK_CODES.incrementAndGet();
    }

    public static NetResponse execute(Context context, long taskCode, NetRequest request) throws IOException, GeneralSecurityException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        // Registered before anything else, so if a later step throws, the connection is still
        // recorded and shutdown with the same code still disconnects it; executing twice with one
        // code leaves only the newer connection in the map.
        CONNECTIONS.put(taskCode, conn);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(request.method);
        conn.setConnectTimeout(request.connectTimeout);
        conn.setReadTimeout(request.readTimeout);
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            // An explicit factory wins; otherwise a non-empty protocol builds a fresh SSLContext,
            // and with neither the connection keeps its default factory.
            if (request.sslSocketFactory != null) {
                https.setSSLSocketFactory(request.sslSocketFactory);
            } else if (!StringTool.isNullOrEmpty(request.protocol)) {
                SSLContext ssl = SSLContext.getInstance(request.protocol);
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                ssl.init(null, null, null);
                https.setSSLSocketFactory(ssl.getSocketFactory());
            }
            if (request.hostnameVerifier != null) {
                https.setHostnameVerifier(request.hostnameVerifier);
            }
        }
        if (request.headerMap != null) {
            for (Map.Entry<String, String> header : request.headerMap.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (request.data != null) {
            // Output mode is turned on only when there is a body; writing it is what sends the
            // request headers.
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.data);
            }
        }
        NetResponse response = new NetResponse();
        response.code = conn.getResponseCode();
        response.headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : conn.getHeaderFields().keySet()) {
            // HttpURLConnection lists the status line under a null key, which is skipped here.
            if (name != null) {
                // getHeaderField returns the last value of a repeated header, and the
                // case-insensitive map folds names that differ only in case.
                response.headerMap.put(name, conn.getHeaderField(name));
            }
        }
        response.contentLength = conn.getContentLengthLong();
        // Codes of 400 and above read the error stream, which HttpURLConnection may return as null
        // when there is no error body.
        response.inputStream = response.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return response;
    }

    public static void shutdown(long taskCode) {
        HttpURLConnection conn = CONNECTIONS.remove(taskCode);
        if (conn != null) {
            conn.disconnect();
        }
    }
}
