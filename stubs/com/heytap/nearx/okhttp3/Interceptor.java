// Stand-in for the HTTP client fork's interceptor chain link.
package com.heytap.nearx.okhttp3;

import java.io.IOException;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;
    }
}
