// Stand-in for the HTTP client fork's request-tag helper: the retry tag a request carries, or the default one.
package com.heytap.nearx.tap;

import app.cloud.RetryTag;
import com.heytap.nearx.okhttp3.Request;

public final class ad {
    private ad() {
    }

    /** The request's retry tag; a request without one gets the defaults, leaving every choice to the client. */
    public static RetryTag a(Request request) {
        RetryTag tag = request.tag(RetryTag.class);
        return tag != null ? tag : new RetryTag();
    }
}
