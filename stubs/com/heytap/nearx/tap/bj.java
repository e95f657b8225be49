// Stand-in for the HTTP client fork's route selector; bj.a is one selection of routes to try.
package com.heytap.nearx.tap;

import com.heytap.nearx.okhttp3.Route;

import java.util.ArrayList;
import java.util.List;

public final class bj {
    private bj() {
    }

    public static final class a {
        private final List<Route> routes;

        public a(List<Route> routes) {
            this.routes = new ArrayList<>(routes);
        }

        /** All routes of the selection. */
        public List<Route> c() {
            return routes;
        }
    }
}
