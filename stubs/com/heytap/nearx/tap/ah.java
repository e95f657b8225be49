// Stand-in for the HTTP client fork's connect-retry record: per request, how many connect retries were made and when the last began.
package com.heytap.nearx.tap;

import com.heytap.nearx.okhttp3.Request;

import java.util.Map;
import java.util.WeakHashMap;

public final class ah {
    public static final ah a_4 = new ah();

    private final Map<Request, Integer> counts = new WeakHashMap<>();
    private final Map<Request, Long> starts = new WeakHashMap<>();

    /** Connect retries made so far for the request. */
    public synchronized int c(Request request) {
        Integer count = counts.get(request);
        return count == null ? 0 : count;
    }

    public synchronized void d(Request request, int count) {
        counts.put(request, count);
    }

    /** Marks the start of a connect retry for the request. */
    public synchronized void d(Request request) {
        starts.put(request, System.currentTimeMillis());
    }
}
