/*
 * Sends or preloads a request through a router built by RouterFactory. When the factory returns
 * null, it falls back to Navigator with the same url, maps and the original callback. Router and
 * Navigator use different callback types, so wrapCallback adapts between them.
 */
package com.nearme.instant.router.request;

import android.content.Context;

import com.nearme.instant.router.callback.Callback;
import com.nearme.instant.router.navigation.Navigator;

import engine.instant.router.core.Router;
import engine.instant.router.core.impl.callback.ResultCallback;
import engine.instant.router.core.impl.factory.RouterFactory;

public final class EngineRequest extends BaseRequest {

    EngineRequest(RequestBuilder builder) {
        super(builder);
    }

    @Override
    public final void request(Context context) {
        Router router = RouterFactory.create(
                context,
                url,
                queryParams,
                headers,
                extraParams,
                options,
                wrapCallback(callback));
        if (router != null) {
            router.request(context);
        } else {
            // The fallback passes the caller's context as given, while preload passes the
            // application context.
            Navigator.request(
                    context,
                    url,
                    queryParams,
                    headers,
                    extraParams,
                    options,
                    callback);
        }
    }

    @Override
    public final void preload(Context context) {
        Router router = RouterFactory.create(
                context,
                url,
                queryParams,
                headers,
                extraParams,
                options,
                wrapCallback(callback));
        if (router != null) {
            router.preload(context);
        } else {
            Navigator.preload(
                    context.getApplicationContext(),
                    url,
                    queryParams,
                    headers,
                    extraParams,
                    options,
                    callback);
        }
    }

    /**
     * Copies the router result's code and message into a Callback.Response for the caller. With no
     * callback it returns null, so the router gets no listener.
     */
    private ResultCallback wrapCallback(final Callback callback) {
        if (callback != null) {
            return new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    Callback.Response response = new Callback.Response();
                    response.setCode(result.getCode());
                    response.setMsg(result.getMessage());
                    callback.onResponse(response);
                }
            };
        } else {
            return null;
        }
    }
}
