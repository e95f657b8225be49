/*
 * Finds the activity that answers ACTION_ROUTE and wraps an explicit intent for it in a Router,
 * carrying the url and four string maps as extras. When no activity resolves, callers get null and
 * no Router is made.
 */
package engine.instant.router.core.impl.factory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import engine.instant.router.core.Router;
import engine.instant.router.core.impl.callback.ResultCallback;

import java.util.HashMap;
import java.util.Map;

public final class RouterFactory {

    /** The action an installed instant engine's activity answers. */
    public static final String ACTION_ROUTE = "engine.instant.router.action.ROUTE";

    private RouterFactory() {
    }

    /** Returns a Router aimed at the engine activity that takes ACTION_ROUTE, or null if none is installed. */
    public static Router create(Context context, String url, Map<String, String> queryParams,
            Map<String, String> headers, Map<String, String> extraParams,
            Map<String, String> options, ResultCallback callback) {
        Intent intent = new Intent(ACTION_ROUTE);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        ActivityInfo activity = info.activityInfo;
        // Naming the package and class makes each later start go to this resolved activity instead
        // of resolving the action again.
        intent.setClassName(activity.packageName, activity.name)
                .putExtra("url", url)
                .putExtra("queryParams", copy(queryParams))
                .putExtra("headers", copy(headers))
                .putExtra("extraParams", copy(extraParams))
                .putExtra("options", copy(options));
        return new Router(intent, callback);
    }

    private static HashMap<String, String> copy(Map<String, String> map) {
        // HashMap is Serializable, which putExtra needs for a map, and the copy keeps later
        // changes to the caller's map out of the intent. A null map stays null, so that extra is
        // null.
        return map == null ? null : new HashMap<>(map);
    }
}
