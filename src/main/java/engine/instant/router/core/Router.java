/*
 * Launches the engine activity named by a prepared intent and reports to an optional callback
 * whether the start went through. request and preload both go through start, which copies the
 * stored intent and adds a boolean "preload" extra, so one Router can be started again and again
 * without its intent changing.
 */
package engine.instant.router.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import engine.instant.router.core.impl.callback.ResultCallback;

/** Starts the installed engine's activity for a request or a preload and reports the outcome. */
public final class Router {

    private final Intent intent;
    private final ResultCallback callback;

    /** The intent names the engine activity that RouterFactory resolved. */
    public Router(Intent intent, ResultCallback callback) {
        this.intent = intent;
        this.callback = callback;
    }

    public void request(Context context) {
        start(context, false);
    }

    public void preload(Context context) {
        start(context, true);
    }

    private void start(Context context, boolean preload) {
        Intent start = new Intent(intent).putExtra("preload", preload);
        if (!(context instanceof Activity)) {
            // Without this flag, a start from a non-Activity context throws, and the catch below
            // reports -1 with the exception's message.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ResultCallback.Result result;
        try {
            context.startActivity(start);
            result = new ResultCallback.Result(0, "success");
        } catch (RuntimeException e) {
            result = new ResultCallback.Result(-1, e.getMessage());
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
