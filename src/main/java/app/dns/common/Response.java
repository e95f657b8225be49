/*
 * Carries a lookup's request, address list, code, ttl and sort strategy, fixed once built.
 * newBuilder starts a Builder holding all five values, so a link of the chain can derive a changed
 * answer.
 */
package app.dns.common;

import app.dns.listener.IpSortStrategy;

import java.util.List;

import okhttp3.httpdns.IpInfo;

/** The answer of HeyCenter's lookup chain. */
public class Response {
    private final Request request;
    private final List<IpInfo> ipList;
    private final int code;
    private final int ttl;
    private final IpSortStrategy strategy;

    private Response(Builder builder) {
        this.request = builder.request;
        // The list is kept by reference, not copied, so later changes to that list show here.
        this.ipList = builder.ipList;
        this.code = builder.code;
        this.ttl = builder.ttl;
        this.strategy = builder.strategy;
    }

    public Request getRequest() {
        return request;
    }

    public List<IpInfo> getIpList() {
        return ipList;
    }

    public int getCode() {
        return code;
    }

    public int getTtl() {
        return ttl;
    }

    public IpSortStrategy getStrategy() {
        return strategy;
    }

    public Builder newBuilder() {
        // The ip list passed on is this response's own list, so the new response shares it unless
        // setIpList replaces it.
        Builder builder = new Builder(request).ipList(ipList).code(code);
        builder.setTtl(ttl);
        builder.setStrategy(strategy);
        return builder;
    }

    public static class Builder {
        private final Request request;
        private List<IpInfo> ipList;
        /**
         * Code and ttl default to 0, and the list and strategy to null, when never set.
         */
        private int code;
        private int ttl;
        private IpSortStrategy strategy;

        public Builder(Request request) {
            this.request = request;
        }

        public Builder ipList(List<IpInfo> ipList) {
            this.ipList = ipList;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        /**
         * Same effect as ipList, without returning the builder for chaining.
         */
        public void setIpList(List<IpInfo> ipList) {
            this.ipList = ipList;
        }

        public void setTtl(int ttl) {
            this.ttl = ttl;
        }

        public void setStrategy(IpSortStrategy strategy) {
            this.strategy = strategy;
        }

        public Response build() {
            return new Response(this);
        }
    }
}
