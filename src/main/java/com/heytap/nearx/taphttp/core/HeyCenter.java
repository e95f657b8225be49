/*
 * Keeps process-wide services in one static map keyed by class. Each instance has its own
 * components and four registries that the SDK's parts fill: lookup interceptors, request-header
 * handlers, response-header interceptors and event listeners. lookup passes a request through the
 * interceptors in registration order and ends at a resolver over InetAddress. requestHeaders
 * merges the handlers' maps, while handleResponseHeaders and dispatchEvent call each registrant in
 * turn. The registries are copy-on-write lists, so registering during a call does not disturb a
 * loop already running.
 */
package com.heytap.nearx.taphttp.core;

import android.content.Context;

import app.dns.common.Request;
import app.dns.common.Response;
import app.dns.common.interceptor.Interceptor;
import app.dns.core.NetEvent;
import app.dns.core.event.CallContext;
import app.dns.core.event.EventListener;

import com.heytap.common.Logger;
import com.heytap.common.api.RequestHeaderHandle;
import com.heytap.common.api.ResponseHeaderInterceptor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

/**
 * The SDK's centre: the services shared by every centre, the components of one centre, and the
 * lookup, request-header and response-header chains and event listeners the parts register.
 */
public class HeyCenter {

    /** The shared pool for the SDK's background work. */
    public static final ExecutorService IOExcPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "HeyCenter-IO");
        // Daemon threads do not keep the JVM alive, so idle or stuck background work never blocks
        // process exit.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Static, so a service added through any instance, or none, is visible to every HeyCenter; a
     * second addService for the same class replaces the first.
     */
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private final Context context;
    private final Logger logger;
    /**
     * Per instance, unlike services; getComponent returns null for a class that was never
     * registered.
     */
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    private final List<Interceptor> lookupInterceptors = new CopyOnWriteArrayList<>();
    private final List<RequestHeaderHandle> requestHeaderHandles = new CopyOnWriteArrayList<>();
    private final List<ResponseHeaderInterceptor> responseHeaderInterceptors = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();

    public HeyCenter(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public Context getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    public static <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        // Returns null when nothing was added under this exact class; a service registered under
        // an interface is not found by asking for its implementation class.
        return (T) services.get(type);
    }

    public <T> void regComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Class<T> type) {
        return (T) components.get(type);
    }

    public void addLookupInterceptors(Interceptor interceptor) {
        lookupInterceptors.add(interceptor);
    }

    public void addRequestHeaderHandle(RequestHeaderHandle handle) {
        requestHeaderHandles.add(handle);
    }

    public void addResponseHeaderInterceptors(ResponseHeaderInterceptor interceptor) {
        responseHeaderInterceptors.add(interceptor);
    }

    public void registerEvent(EventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Runs the lookup chain in registration order; the last link resolves through the system
     * resolver, so an interceptor that proceeds without an answer falls through to local DNS.
     */
    public Response lookup(Request request) throws UnknownHostException {
        // Works on a snapshot, so appending the local resolver does not grow the registered list
        // and later registrations do not affect a lookup already running.
        List<Interceptor> chain = new ArrayList<>(lookupInterceptors);
        chain.add(new LocalDnsInterceptor());
        // With interceptors A and B the chain is [A, B, local]: proceed at index 0 calls A with a
        // chain at index 1, A's proceed calls B at index 2, and B's proceed reaches the local
        // resolver at index 3.
        return new RealChain(chain, 0, request).proceed(request);
    }

    /** The headers every registered handler adds to a request for this url. */
    public Map<String, String> requestHeaders(String url) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (RequestHeaderHandle handle : requestHeaderHandles) {
            // A handler returning null adds nothing; when two handlers return the same key, the
            // later-registered one's value wins, while the key keeps its first insertion position.
            Map<String, String> added = handle.handle(url);
            if (added != null) headers.putAll(added);
        }
        return headers;
    }

    /** Hands a response's headers to every registered response-header interceptor. */
    public void handleResponseHeaders(String url, Function1<String, String> headerGet) {
        for (ResponseHeaderInterceptor interceptor : responseHeaderInterceptors) {
            // Each interceptor receives the same url and header getter, called in registration
            // order on the caller's thread.
            interceptor.intercept(url, headerGet);
        }
    }

    /** Fires a network event to every registered listener. */
    public void dispatchEvent(NetEvent event, CallContext call, Object... args) {
        for (EventListener listener : eventListeners) {
            // Listeners run synchronously in registration order, so a slow listener delays the
            // caller and the listeners after it.
            listener.onEvent(event, call, args);
        }
    }

    private static final class RealChain implements Interceptor.Chain {
        private final List<Interceptor> interceptors;
        private final int index;
        private final Request request;

        RealChain(List<Interceptor> interceptors, int index, Request request) {
            this.interceptors = interceptors;
            this.index = index;
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Response proceed(Request request) throws UnknownHostException {
            // Each step builds a fresh chain one index further on, carrying the request it was
            // given, so an interceptor may pass a rewritten request downstream.
            return interceptors.get(index).intercept(new RealChain(interceptors, index + 1, request));
        }
    }

    private static final class LocalDnsInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws UnknownHostException {
            Request request = chain.request();
            // getAllByName throws UnknownHostException when the host cannot be resolved, and it
            // propagates out of lookup; otherwise each returned address becomes one IpInfo, in the
            // resolver's order.
            String host = request.dnsIndex().host();
            List<okhttp3.httpdns.IpInfo> ipList = new ArrayList<>();
            for (java.net.InetAddress address : java.net.InetAddress.getAllByName(host)) {
                okhttp3.httpdns.IpInfo info = new okhttp3.httpdns.IpInfo(host, com.heytap.common.ResolveType.TYPE_LOCAL.value(), 60L, "", address.getHostAddress());
                info.setInetAddress(address);
                ipList.add(info);
            }
            return new Response.Builder(request).ipList(ipList).code(0).build();
        }
    }
}
