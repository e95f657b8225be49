// Stand-in for the ad SDK's entry point: ads load only for the app it was initialised with.
package com.heytap.msp.mobad.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.mobad.api.listener.IInitListener;

public class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();
    private Context app;

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params, IInitListener listener) {
        app = context.getApplicationContext();
        listener.onSuccess();
    }

    /** Answers an ad load on the main thread: loaded if init ran for this app, else failed. */
    public static void load(Context context, Runnable loaded, Runnable failed) {
        boolean ready = INSTANCE.app != null && INSTANCE.app == context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(ready ? loaded : failed);
    }
}
