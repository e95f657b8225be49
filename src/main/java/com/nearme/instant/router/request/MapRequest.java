/*
 * Turns the request into a parameter map, encodes it, and hands it to Navigator as the target for
 * a request or a preload. The map starts from the decoded url, is overridden by the query params,
 * and gets default scheme and host entries.
 */
package com.nearme.instant.router.request;

import android.content.Context;
import android.text.TextUtils;

import com.nearme.instant.router.navigation.Navigator;
import com.nearme.instant.router.util.Base64Encoder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MapRequest extends BaseRequest {

    MapRequest(RequestBuilder builder) {
        super(builder);
    }

    /**
     * Runs again on each request or preload, rebuilding the map from the current fields.
     */
    private Map<String, Object> buildParams() {
        Map<String, Object> params = new HashMap<>();
        if (!TextUtils.isEmpty(url)) {
            params.putAll(Base64Encoder.decode(url));
        }
        // Extra params are merged into the JSON held in query param f. For example, f {"a":"1"}
        // with extra b=2 becomes {"a":"1","b":"2"}. This rewrites the queryParams map that is also
        // passed to Navigator; if f is not valid JSON, the exception is ignored and f stays
        // unchanged.
        if (extraParams != null && extraParams.size() > 0 && queryParams.containsKey("f")) {
            String f = queryParams.get("f");
            try {
                JSONObject jsonObject = new JSONObject(f);
                for (String key : extraParams.keySet()) {
                    jsonObject.put(key, extraParams.get(key));
                }
                queryParams.put("f", jsonObject.toString());
            } catch (Exception ignore) {
            }
        }

        //Override
        params.putAll(queryParams);

        // Defaults apply only when neither the url nor the query params supplied these keys.
        if (!params.containsKey("scheme")) {
            params.put("scheme", "oaps");
        }
        if (!params.containsKey("host")) {
            params.put("host", "instant");
        }
        return params;
    }

    @Override
    public final void request(Context context) {
        Navigator.request(
                context,
                Base64Encoder.encode(buildParams()),
                queryParams,
                headers,
                extraParams,
                options,
                callback);
    }

    @Override
    public final void preload(Context context) {
        Navigator.preload(
                context.getApplicationContext(),
                Base64Encoder.encode(buildParams()),
                queryParams,
                headers,
                extraParams,
                options,
                callback);
    }
}
