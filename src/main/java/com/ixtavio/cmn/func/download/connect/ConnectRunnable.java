/*
 * Probes a download before its transfer starts. It checks the network type against the task, sends
 * the task's request, follows redirects, and reports the content length and whether the server
 * accepts byte ranges to a ConnectListener. run() is the entry point, and connect() loops over
 * requests. Each request gets a fresh NetTool task code, kept in taskCode so a failure path can
 * shut the latest one down. pause() and cancel() set a volatile state that checkState() turns into
 * a 103 or 104 DownloadException; run() catches those and ends quietly, while any other
 * DownloadException sets state 106 and goes to onError. On success the URL actually served is left
 * in task.redirectUrl.
 */
package com.ixtavio.cmn.func.download.connect;

import android.content.Context;
import android.text.TextUtils;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.an.net.NetTool;
import com.ixtavio.cmn.an.tool.StringTool;
import com.ixtavio.cmn.func.download.DownloadInfo;
import com.ixtavio.cmn.func.download.entity.DownloadException;
import com.ixtavio.cmn.func.download.network.NetworkMonitor;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public final class ConnectRunnable implements Runnable {

    /**
     * NetTool task code of the latest request; connect() replaces it on each attempt and the catch
     * in run() shuts down whichever one is current.
     */
    private long taskCode;
    /**
     * 103 after pause(), 104 after cancel(), 106 after a reported error; volatile so writes from
     * pause() or cancel() on another thread are seen by checkState() in run().
     */
    private volatile int state;
    /**
     * Set to the thread running run(); nothing in this class reads it.
     */
    Thread thread;

    private Context context;
    private final DownloadInfo task;
    private final ConnectListener listener;

    public ConnectRunnable(Context context, DownloadInfo downloadInfo, ConnectListener connectListener) {
        this.context = context;
        this.task = downloadInfo;
        this.listener = connectListener;
    }

    /**
     * Builds a plain GET for the redirect target with none of the task request's headers, data or
     * timeouts; returns null and logs if the builder throws.
     */
    private static NetRequest buildRequest(String redirectUrl) {

        NetRequest.Builder netRequestBuilder = new NetRequest.Builder().setUrl(redirectUrl).setMethod("GET");
        try {
            return netRequestBuilder.build();
        } catch (Exception e) {
            LogTool.d("ConnectRunnable", "getNetRequest fail", e);
        }
        return null;
    }

    // Follows redirects at most three times.
    private NetResponse connect(NetRequest netRequest, int jumpNum) throws DownloadException {

        // jumpNum counts redirects followed; starting from 0 the loop allows the first request
        // plus three redirects, so a fourth 3xx raises jumpNum to 4 and falls out to the 20007
        // exception.
        while (jumpNum <= 3) {

            // Every attempt, including each redirect hop, gets a new task code, since the previous
            // hop's connection was already shut down.
            taskCode = NetTool.getTaskCode();
            LogTool.d("ConnectRunnable", "mTaskCode=" + taskCode + ",savePath=" + this.task.savePath);
            NetResponse netResponse = null;

            try {
                LogTool.d("ConnectRunnable", "connect excute start " + this.task.savePath);
                netResponse = NetTool.execute(context, taskCode, netRequest);
                LogTool.d("ConnectRunnable", "connect excute end ");

            } catch (Exception e) {
                // If pause() or cancel() was called, checkState() throws 103 or 104 here, so the
                // failure is treated as a pause or cancel rather than reported as a network error.
                checkState();
                throw (new DownloadException(20001, "network error", e));
            }
            if (netResponse == null) {
                LogTool.d("ConnectRunnable", "netResponse null");
                checkState();
                throw (new DownloadException(20003, "no response"));
            }
            int code = netResponse.code;
            LogTool.d("ConnectRunnable", "netResponse.code=" + code);
            // jumpUrl is the URL of the request just made: the task's own URL first, then each
            // redirect target, so a relative Location resolves against the latest hop.
            String jumpUrl = netRequest.url;

            // 301, 302, 303 and 307 are followed; the redirect response is shut down before the
            // next request because only the final response is handed on.
            if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307) {

                NetTool.shutdown(taskCode);
                // Header names are matched case-insensitively, so a server sending "location" is
                // also followed.
                String location = getHeaderValue(netResponse.headerMap, "Location");

                if (TextUtils.isEmpty(location)) {

                    throw (new DownloadException(106, "jump url is empty"));
                } else {

                    LogTool.d("ConnectRunnable", "Location=" + location);
                    // A relative Location is resolved against the URL that was redirected. If
                    // buildRequest returns null, the next execute call receives a null request.
                    try {
                        netRequest = buildRequest(new URL(new URL(jumpUrl), location).toString());
                    } catch (MalformedURLException e) {
                        throw (new DownloadException(20001, "network error", e));
                    }
                    jumpNum++;
                }
            } else if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                // 200 or 206 ends the loop; task.redirectUrl is set only when at least one
                // redirect happened, so a direct hit keeps the null that run() assigned before
                // connecting.
                if (jumpNum != 0 && !TextUtils.isEmpty(jumpUrl)) {
                    this.task.redirectUrl = jumpUrl;
                }
                return netResponse;
            } else {

                // Any other status, for example 404 or 500, closes the connection and fails with
                // 20006 carrying the code.
                NetTool.shutdown(taskCode);
                throw (new DownloadException(20006, "response code" + code));
            }
        }
        throw (new DownloadException(20007, "302 jump for3 times"));
    }

    /**
     * Tries an exact lookup first, then a case-insensitive scan of the names; returns null for an
     * empty key, a null or empty map, or no match. A map holding "accept-ranges" to "bytes"
     * answers "Accept-Ranges" through the scan.
     */
    private static String getHeaderValue(Map<String, String> map, String key) {

        if (!TextUtils.isEmpty(key) && map != null && !map.isEmpty()) {
            String value = map.get(key);
            if (!TextUtils.isEmpty(value)) {
                LogTool.d("ConnectRunnable", "key match");
                return value;
            } else {
                for (String next : map.keySet()) {
                    LogTool.d("ConnectRunnable", "next=" + next);
                    if (key.equalsIgnoreCase(next)) {
                        return map.get(next);
                    }
                }
            }
        }
        return null;
    }

    private boolean isPaused() {
        return state == 103;
    }

    private boolean isCanceled() {
        return state == 104;
    }

    /**
     * state holds one value at a time, so whichever of pause() or cancel() was called last decides
     * the exception.
     */
    private void checkState() throws DownloadException {
        if (isCanceled())
            throw new DownloadException(104, "Connection Canceled!");
        if (isPaused())
            throw new DownloadException(103, "Connection Paused!");
    }

    /**
     * Only sets the flag; run() notices it at its next checkState() call.
     */
    public final void pause() {
        LogTool.d("ConnectRunnable", "pause");
        state = 103;
    }

    public final void cancel() {
        LogTool.d("ConnectRunnable", "cancel");
        state = 104;
    }

    @Override
    public final void run() {

        LogTool.d("ConnectRunnable", "connect thread start");
        try {
            LogTool.d("ConnectRunnable", "checkEnvironment()");
            // -1 fails with 20001; type 0 fails with 20002 unless the task allows mobile network.
            int networkType = NetworkMonitor.getInstance().getNetworkType();
            if (networkType == -1) {
                LogTool.d("ConnectRunnable", "当前无网络");
                throw (new DownloadException(20001, "network error"));
            } else if (networkType == 0 && !this.task.allowMobileNetwork) {
                LogTool.d("ConnectRunnable", "当前为移动网络但任务不支持移动网络下载");
                throw new DownloadException(20002, "not support mobile network");
            }
            thread = Thread.currentThread();
            // A pause or cancel issued before the thread got here stops it before any request is
            // made.
            checkState();
            NetResponse netResponse = null;
            String acceptRange = "";

            long contentLength = 0;

            // Cleared so a redirect URL from an earlier connection does not survive when this one
            // is not redirected.
            task.redirectUrl = null;
            netResponse = connect(task.netRequest, 0);

            if (netResponse != null) {
                contentLength = netResponse.contentLength;
            }
            // A zero or negative length fails with 20005 before the listener is called.
            if (contentLength <= 0) {
                throw new DownloadException(20005, "file length error");
            }
            LogTool.d("ConnectRunnable", "download contentLength=" + contentLength);
            Map<String, String> head = netResponse.headerMap;
            if (head != null && head.size() > 0) {
                // A missing header or the value "none" means the server takes no ranges.
                acceptRange = getHeaderValue(head, "Accept-Ranges");
            }

            LogTool.d("ConnectRunnable", "download acceptRange=" + (acceptRange != null ? acceptRange : ""));
            // Last pause or cancel check before the listener is handed the still-open response; on
            // success taskCode is not shut down here.
            checkState();
            boolean noRanges = StringTool.isNullOrEmpty(acceptRange) || "none".equalsIgnoreCase(acceptRange);
            if (!noRanges) {

                // acceptRanges is true only for a present value other than "none", for example
                // "bytes".
                listener.onConnected(taskCode, contentLength, true, netResponse);
                return;
            } else {
                listener.onConnected(taskCode, contentLength, false, netResponse);
                return;
            }
        } catch (DownloadException e) {
            // Every DownloadException path releases the current connection first, pause and cancel
            // included.
            NetTool.shutdown(taskCode);
            LogTool.d("ConnectRunnable", "shutdown mTaskCode=" + taskCode + ",savePath=" + this.task.savePath);
            // Pause and cancel only record the state; any other code sets 106 and is reported to
            // the listener.
            switch (e.getErrorCode()) {
                case 104:
                    synchronized (listener) {
                        state = 104;
                    }
                    break;
                case 103:
                    synchronized (listener) {
                        state = 103;
                    }
                    break;
                default:
                    synchronized (listener) {
                        state = 106;
                        if (listener != null) {
                            listener.onError(e);
                        }
                    }
            }

        }
    }

    public interface ConnectListener {
        void onConnected(long id, long contentLength, boolean acceptRanges, NetResponse netResponse);

        void onError(DownloadException downloadException);

    }
}
