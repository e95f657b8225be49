package com.ixtavio.cmn.func.download;

import com.ixtavio.cmn.an.net.NetRequest;

/**
 * One download: the request to probe and fetch, the file to write, and what the connect probe
 * found (redirectUrl, the final url after redirects; contentInfo, the length).
 */
public class DownloadInfo {

    public String savePath;
    /**
     * Volatile, so a value written on one thread is seen by the others without locking.
     */
    public volatile String redirectUrl;
    public boolean allowMobileNetwork;
    public NetRequest netRequest;
    public ContentInfo contentInfo;

    public static class ContentInfo {
        private final long contentLength;

        public ContentInfo(long contentLength) {
            this.contentLength = contentLength;
        }

        public long getContentLength() {
            return contentLength;
        }
    }
}
