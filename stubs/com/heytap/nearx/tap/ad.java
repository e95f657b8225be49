// Stand-in for the HTTP client fork's request-tag helper: the retry tag a request carries.
package com.heytap.nearx.tap;

import app.cloud.RetryTag;
import com.heytap.nearx.okhttp3.Request;

public final class ad {
    private ad() {
    }

    public static RetryTag a(Request request) {
        return request.tag(RetryTag.class);
    }
}
