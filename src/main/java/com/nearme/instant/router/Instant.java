package com.nearme.instant.router;

import android.content.Context;

/**
 * The private constructor means only the nested Req is used.
 */
public final class Instant {

    private Instant() {
    }

    /** A request to the instant platform, built by RequestBuilder. */
    public abstract static class Req {

        public abstract void request(Context context);

        public abstract void preload(Context context);
    }
}
