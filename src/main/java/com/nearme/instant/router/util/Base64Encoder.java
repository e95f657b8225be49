package com.nearme.instant.router.util;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a routing map into a url "scheme://host?key=value&..." whose values are URL-safe Base64,
 * and back.
 */
public final class Base64Encoder {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private Base64Encoder() {
    }

    public static String encode(Map<String, Object> params) {
        // A missing scheme or host becomes the text "null", since String.valueOf turns a null
        // object into that word.
        Uri.Builder builder = new Uri.Builder()
                .scheme(String.valueOf(params.get("scheme")))
                .authority(String.valueOf(params.get("host")));
        // Query parameters follow the map's iteration order, so a LinkedHashMap gives a stable
        // url.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if (!"scheme".equals(key) && !"host".equals(key) && entry.getValue() != null) {
                byte[] value = String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8);
                builder.appendQueryParameter(key, Base64.encodeToString(value, FLAGS));
            }
        }
        return builder.build().toString();
    }

    public static Map<String, String> decode(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> params = new LinkedHashMap<>();
        if (uri.getScheme() != null) {
            params.put("scheme", uri.getScheme());
        }
        if (uri.getAuthority() != null) {
            params.put("host", uri.getAuthority());
        }
        // Query parameters are read only from hierarchical uris; for others, only scheme and host,
        // if present, are returned.
        if (uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                // getQueryParameter gives the first value of a repeated key, and a value that is
                // not valid Base64 makes decode throw IllegalArgumentException.
                byte[] value = Base64.decode(uri.getQueryParameter(key), FLAGS);
                params.put(key, new String(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
