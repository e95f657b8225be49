package app.dns.common.interceptor;

import app.dns.common.Request;
import app.dns.common.Response;

import java.net.UnknownHostException;

/** One link of HeyCenter's lookup chain (also known as DnsInterceptor). */
public interface Interceptor {

    Response intercept(Chain chain) throws UnknownHostException;

    /** The rest of the lookup chain (also known as DnsChain). */
    interface Chain {
        Request request();

        Response proceed(Request request) throws UnknownHostException;
    }
}
