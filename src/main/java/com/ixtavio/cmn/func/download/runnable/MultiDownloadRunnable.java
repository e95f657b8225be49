/*
 * Downloads one inclusive byte range of the file and writes it in place. doDownload() rebuilds the
 * task's request, using the recorded redirect URL if there is one, and adds a Range header for
 * startPos through endPos. It accepts a 206, or a full 200 body with the first startPos bytes
 * skipped, and copies the stream in 4096-byte chunks through a SegmentWriter seeked to startPos.
 * Each written chunk advances startPos and the ThreadInfo downloaded length. The segment counts as
 * done only if startPos ends one past endPos, or if startPos, endPos and the content length are
 * all equal; otherwise it fails with 20004.
 */
package com.ixtavio.cmn.func.download.runnable;

import android.content.Context;
import android.text.TextUtils;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.an.net.NetTool;
import com.ixtavio.cmn.func.download.DownloadInfo;
import com.ixtavio.cmn.func.download.entity.DownloadException;
import com.ixtavio.cmn.func.download.entity.ThreadInfo;
import com.ixtavio.cmn.func.download.util.DownloadFileTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public final class MultiDownloadRunnable extends DownloadRunnable {

    public MultiDownloadRunnable(NetResponse netResponse, Context context, DownloadInfo info,
                                 ThreadInfo progress, IDownloadRunnable.Callback callback) {

        super(netResponse, context, info, progress, callback);
        LogTool.d("MultiDownloadRunnable", "threadId=" + progress.getThreadId() + " ,startPos=" + startPos + ",endPos=" + endPos);
    }

    /**
     * Segment start as stored in ThreadInfo, not the resume point in startPos.
     */
    @Override
    public final long getOffset() {
        return progress.getStartPos();
    }

    /**
     * Returns the ThreadInfo end position as stored.
     */
    @Override
    public final long getLength() {
        return progress.getEndPos();
    }

    @Override
    public final long getDownloaded() {
        return progress.getDownloadedLength();
    }

    @Override
    public final void doDownload() throws DownloadException {

        LogTool.d("MultiDownloadRunnable", "threadId=" + progress.getThreadId() + " start.");
        if (info == null) {

            throw new DownloadException(40001, "internal error");
        }
        LogTool.d("thread_info", "savePath=" + info.savePath + ",threadId=" + progress.getThreadId() + " ,startPos=" + startPos + ",endPos=" + endPos);

        SegmentWriter writer = null;

        // Stays 0 when the task has no content info.
        long contentLength = 0;
        if (info != null && info.contentInfo != null) {
            contentLength = info.contentInfo.getContentLength();
        }
        try {
            // A request is made only when bytes remain and startPos is not the content length; for
            // a segment 0 to 999 already fully downloaded, startPos is 1000 and the code goes
            // straight to the success check.
            if (endPos + 1 > startPos && startPos != contentLength) {

                taskCode = NetTool.getTaskCode();
                // A new map filled from the task's headers, so adding Range does not change the
                // task's own header map.
                Map<String, String> headers = new HashMap<String, String>();

                Map<String, String> header = info.netRequest.headerMap;
                if (header != null) {

                    headers.putAll(header);
                }
                // Both ends inclusive: startPos 1250 and endPos 1999 give "bytes=1250-1999", which
                // is 750 bytes.
                String rangeProperty = "bytes=" + startPos + "-" + endPos;
                LogTool.d("MultiDownloadRunnable", "rangeProperty=" + rangeProperty);
                headers.put("Range", rangeProperty);
                int responseCode = 0;
                InputStream inStream = null;

                // The URL that ConnectRunnable recorded after redirects is used when present, so
                // each segment goes straight to the final URL.
                String redirectUrl = info.netRequest.url;
                if (!TextUtils.isEmpty(info.redirectUrl)) {
                    redirectUrl = info.redirectUrl;

                }
                // Copies method, body, TLS settings, protocol and timeouts from the task's
                // request; only the URL and headers differ.
                NetRequest netRequest = new NetRequest.Builder().setMethod(info.netRequest.method)
                        .setUrl(redirectUrl)
                        .setHeaderMap(headers)
                        .setData(info.netRequest.data)
                        .setSslSocketFactory(info.netRequest.sslSocketFactory)
                        .setHostnameVerifier(info.netRequest.hostnameVerifier)
                        .setProtocol(info.netRequest.protocol)
                        .setConnectTimeout(info.netRequest.connectTimeout)
                        .setReadTimeout(info.netRequest.readTimeout)
                        .build();
                NetResponse httpResponseEntity = null;

                LogTool.d("MultiDownloadRunnable", "start execute");
                httpResponseEntity = NetTool.execute(context, taskCode, netRequest);
                LogTool.d("MultiDownloadRunnable", "end execute," + info.savePath);
                // A pause or cancel during the blocking request stops the segment here, before any
                // bytes are read.
                checkState();
                if (httpResponseEntity == null) {
                    LogTool.d("MultiDownloadRunnable", "httpResponseEntity is null.");
                    throw (new DownloadException(20003, "no response"));
                }
                LogTool.d("MultiDownloadRunnable", "httpResponseEntity.getResponseCode()=" + httpResponseEntity.code);
                responseCode = httpResponseEntity.code;
                if (HttpURLConnection.HTTP_PARTIAL != responseCode && HttpURLConnection.HTTP_OK != responseCode) {
                    LogTool.d("MultiDownloadRunnable", "httpResponseEntity.getResponseCode()=" + httpResponseEntity.code);
                    throw (new DownloadException(20006, "response code" + httpResponseEntity.code));
                }
                inStream = httpResponseEntity.inputStream;
                if (inStream == null) {
                    LogTool.d("MultiDownloadRunnable", "InputStream is null.");
                    throw (new DownloadException(20001, "network error"));
                }

                // A 200 carries the whole body, so the bytes before startPos are skipped; with
                // startPos 1250, a skip that returns fewer than 1250 fails with 20004. A 200 at
                // startPos 0 is read as it is.
                if (HttpURLConnection.HTTP_OK == responseCode && startPos != 0) {

                    LogTool.d("MultiDownloadRunnable", "return all but start not 0");
                    long skipBytes = DownloadFileTool.skip(inStream, startPos);
                    if (skipBytes != startPos) {
                        LogTool.d("MultiDownloadRunnable", "skip != mStartPos,skip=" + skipBytes + ",mStartPos=" + startPos);
                        throw new DownloadException(20004, "transform error");
                    }
                }
                File file = DownloadFileTool.getDownloadFile(context, info);
                // The writer opens the download file for read-write and seeks to startPos before
                // any byte is copied.
                writer = new SegmentWriter(file, startPos);

                int readSize = -1;
                byte[] buffer = new byte[4096];

                try {
                    // The loop runs until startPos passes endPos, so the inclusive last byte is
                    // read too.
                    while (startPos <= endPos && (readSize = inStream.read(buffer)) != -1) {

                        checkState();
                        // Trims the last chunk to the bytes left in the range: with startPos 1990,
                        // endPos 1999 and 4096 bytes read, only 10 are written.
                        if (readSize > endPos - startPos + 1) {
                            readSize = (int) (endPos - startPos + 1);
                            if (info != null) {
                                LogTool.d("MultiDownloadRunnable", "response out of index,reset length;path=" + info.savePath);
                            }
                        }
                        int wrote = writer.write(buffer, readSize);

                        // A failed write (-1) ends the segment before progress or startPos moves.
                        if (wrote == -1) {
                            throw new DownloadException(20004, "transform error");
                        }
                        // Progress grows only by bytes actually written, and the constructor uses
                        // it as the resume point next time.
                        progress.setDownloadedLength(progress.getDownloadedLength() + wrote);
                        startPos += wrote;
                    }
                } catch (DownloadException e) {
                    // Pause, cancel and write failures pass through unchanged.
                    throw e;
                } catch (InterruptedIOException e) {
                    // an interrupted read ends the segment unless it was paused or canceled
                    checkState();
                } catch (Exception e) {
                    // Any other read error becomes 20004.
                    LogTool.w("MultiDownloadRunnable", "", e);
                    throw new DownloadException(20004, "transform error", e);
                } finally {
                    // The file is closed on every exit from the copy loop, including pause and
                    // cancel.
                    if (writer != null) {
                        writer.close();
                    }
                }
            }
            LogTool.d("MultiDownloadRunnable", "threadId=" + threadId + " ,startPos=" + startPos + ",endPos=" + endPos);
            // startPos one past endPos means the whole range was written.
            if (endPos + 1 == startPos) {
                LogTool.d("MultiDownloadRunnable", "start=endPos+1,download success.");
            } else if (contentLength == endPos && endPos == startPos) {
                LogTool.d("MultiDownloadRunnable", "start=endPos=contentLength,download success.");
            } else {
                // Anything else, such as a stream that ended at 1500 of a range ending at 1999, or
                // an interrupted read that was no pause or cancel, fails with 20004.
                LogTool.i("MultiDownloadRunnable", "start!=endPos,download fail.");
                throw new DownloadException(20004, "transform error");
            }
        } catch (DownloadException e) {
            // Exceptions already classified pass through; anything else becomes 20001 with the
            // cause kept.
            throw e;
        } catch (Exception e) {
            LogTool.w("MultiDownloadRunnable", "MultiDownloadRunnable run", e);
            throw new DownloadException(20001, "network error", e);
        } finally {
            // Releases the segment's connection on every exit, whether success, error, pause or
            // cancel.
            NetTool.shutdown(taskCode);
        }
        LogTool.d("MultiDownloadRunnable", "threadId=" + threadId + " end.");
    }

    /**
     * Wraps a RandomAccessFile opened for read-write at a fixed start offset; if the file cannot
     * be opened the field stays null and every write returns -1.
     */
    protected final class SegmentWriter {
        private RandomAccessFile file;

        public SegmentWriter(File file, long seekPos) {

            // A null file or a seekPos of -1 leaves no file open.
            if (file == null || -1 == seekPos) {
                return;
            }
            LogTool.d("MultiDownloadRunnable", "seekPos=" + seekPos);
            try {
                // Missing parent directories and the file itself are created first, because
                // RandomAccessFile cannot open a file in a directory that does not exist.
                File parent = file.getParentFile();
                if (parent != null && (!parent.exists())) {
                    parent.mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                this.file = new RandomAccessFile(file, "rw");
                // RandomAccessFile allows seeking beyond the current end; the file grows when
                // bytes are written there.
                this.file.seek(seekPos);
            } catch (Exception e) {
                LogTool.w("MultiDownloadRunnable", "", e);
                // A file left open at the wrong offset is closed, so every write returns -1.
                close();
                this.file = null;
            }
        }

        /**
         * Writes len bytes from the start of buffer and returns len, or -1 when no file is open or
         * the write throws; synchronized with close().
         */
        public final synchronized int write(byte[] buffer, int len) {

            if (file != null) {
                try {
                    file.write(buffer, 0, len);
                    return len;
                } catch (IOException e) {
                    LogTool.w("MultiDownloadRunnable", e.toString());
                }
            }
            return -1;
        }

        /**
         * Closes the file if one was opened; an IOException on close is only logged.
         */
        public final synchronized void close() {

            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    LogTool.w("MultiDownloadRunnable", "", e);
                }
            }
        }
    }
}
