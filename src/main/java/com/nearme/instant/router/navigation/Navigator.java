/*
 * Both entry points build the same ACTION_VIEW Intent for the url and differ only in the preload
 * extra. Each of the four maps rides along as a HashMap copy, which is Serializable and detached
 * from later changes by the caller. The intent is started at once, and the optional callback hears
 * the outcome on the calling thread.
 */
package com.nearme.instant.router.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nearme.instant.router.callback.Callback;

import java.util.HashMap;
import java.util.Map;

/** Hands a url to the instant platform by a VIEW Intent; the maps ride along as extras. */
public final class Navigator {

    private Navigator() {
    }

    public static void request(Context context, String url, Map<String, String> queryParams,
            Map<String, String> headers, Map<String, String> extraParams,
            Map<String, String> options, Callback callback) {
        start(context, url, queryParams, headers, extraParams, options, callback, false);
    }

    public static void preload(Context context, String url, Map<String, String> queryParams,
            Map<String, String> headers, Map<String, String> extraParams,
            Map<String, String> options, Callback callback) {
        start(context, url, queryParams, headers, extraParams, options, callback, true);
    }

    private static void start(Context context, String url, Map<String, String> queryParams,
            Map<String, String> headers, Map<String, String> extraParams,
            Map<String, String> options, Callback callback, boolean preload) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .putExtra("queryParams", copy(queryParams))
                .putExtra("headers", copy(headers))
                .putExtra("extraParams", copy(extraParams))
                .putExtra("options", copy(options))
                .putExtra("preload", preload);
        // Starting an activity from a context that is not an Activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Callback.Response response = new Callback.Response();
        try {
            context.startActivity(intent);
            // Success keeps the default code 0; success here means only that startActivity
            // returned.
            response.setMsg("success");
        } catch (RuntimeException e) {
            // For example, with no handler for the url, startActivity throws
            // ActivityNotFoundException, and the callback gets -1 with that message.
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        if (callback != null) {
            callback.onResponse(response);
        }
    }

    private static HashMap<String, String> copy(Map<String, String> map) {
        // A null map yields a null extra rather than an empty one.
        return map == null ? null : new HashMap<>(map);
    }
}
