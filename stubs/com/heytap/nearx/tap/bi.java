// Stand-in for the HTTP client fork's route exception: a connect failure on every route tried.
package com.heytap.nearx.tap;

import java.io.IOException;

public final class bi extends RuntimeException {
    public bi(IOException cause) {
        super(cause);
    }
}
