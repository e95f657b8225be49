package app.dns.common.interceptor;

import app.dns.common.Request;
import app.dns.common.Response;

import java.net.UnknownHostException;

/** One link of HeyCenter's lookup chain. */
public interface Interceptor {

    Response intercept(Chain chain) throws UnknownHostException;

    /** The rest of the lookup chain. */
    interface Chain {
        Request request();

        /**
         * Returns the answer of the links that follow.
         */
        Response proceed(Request request) throws UnknownHostException;
    }
}
