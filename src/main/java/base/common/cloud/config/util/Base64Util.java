package base.common.cloud.config.util;

import java.util.Base64;

/** URL-safe Base64, the form in which a request travels as a query parameter. */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Uses '-' and '_' in place of '+' and '/', and keeps '=' padding.
     */
    public static Base64.Encoder getUrlEncoder() {
        return Base64.getUrlEncoder();
    }
}
