/*
 * Base worker for downloading one segment. The constructor works out where to resume from a
 * ThreadInfo; run() records the running thread, checks for a pause or cancel, marks itself started
 * and calls the subclass's doDownload(). Two flags are kept apart: control holds a pending request
 * from pause() or cancel(), and state holds the outcome read by isStarted() and isFinished().
 * Completion, pause, cancel and errors each set state under the callback's lock. Only completion
 * and errors call the callback, and failures other than DownloadException are wrapped as 40002.
 */
package com.ixtavio.cmn.func.download.runnable;

import android.content.Context;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.func.download.DownloadInfo;
import com.ixtavio.cmn.func.download.entity.DownloadException;
import com.ixtavio.cmn.func.download.entity.ThreadInfo;

public abstract class DownloadRunnable implements IDownloadRunnable {

    final DownloadInfo info;
    final IDownloadRunnable.Callback callback;
    final ThreadInfo progress;

    NetResponse response;
    protected Context context;
    protected long startPos;
    protected long endPos;
    protected int threadId;
    long taskCode;

    Thread thread;
    /**
     * 102 while running, 105 finished, 103 or 104 paused or canceled, 106 failed; written only by
     * run().
     */
    volatile int state;
    /**
     * Set by pause() or cancel() and polled by checkState(); nothing here resets it to 0 once set.
     */
    private volatile int control = 0;

    public DownloadRunnable(NetResponse netResponse, Context context, DownloadInfo downloadInfo,
                            ThreadInfo progress, IDownloadRunnable.Callback callback) {

        this.context = context;
        this.info = downloadInfo;
        this.response = netResponse;
        this.progress = progress;
        this.callback = callback;
        this.endPos = progress.getEndPos();
        // Resumes past bytes already written: a ThreadInfo with start 1000, end 1999 and 250
        // downloaded gives startPos 1250 and endPos 1999.
        this.startPos = progress.getStartPos() + progress.getDownloadedLength();
        this.threadId = progress.getThreadId();
    }

    @Override
    public final void cancel() {
        control = 104;
    }

    @Override
    public final void pause() {
        LogTool.i("DownloadRunnbleImpl", "DownloadRunnbleImpl start pause time=" + System.currentTimeMillis());
        control = 103;
    }

    @Override
    public final boolean isStarted() {
        return state == 102;
    }

    @Override
    public final boolean isFinished() {
        return state == 105;
    }

    protected abstract void doDownload() throws DownloadException;

    /**
     * A pending request becomes a 103 or 104 exception, which run() records without calling
     * onError.
     */
    final void checkState() throws DownloadException {

        if (control == 104)
            throw new DownloadException(104, "Download canceled!");
        if (control == 103)
            throw new DownloadException(103, "Download paused!");
    }

    @Override
    public void run() {

        LogTool.d("DownloadRunnbleImpl", "download thread start" + this.info.savePath);
        thread = Thread.currentThread();

        try {
            // A worker paused or canceled before it starts never reaches state 102.
            checkState();
            state = 102;
            doDownload();

            // State 105 and onFinish happen together under the callback lock, so code
            // synchronizing on callback sees both or neither.
            synchronized (callback) {
                state = 105;
                callback.onFinish();
            }

        } catch (DownloadException e) {

            LogTool.d("DownloadRunnbleImpl", "handleDownloadException getErrorCode=" + e.getErrorCode() + " getErrorMessage" + e.getErrorMessage());
            switch (e.getErrorCode()) {
                case 104:
                    synchronized (callback) {
                        state = 104;
                    }
                    break;
                case 103:
                    synchronized (callback) {
                        state = 103;
                    }
                    break;
                default:
                    synchronized (callback) {
                        state = 106;
                        callback.onError(e);
                    }
            }
        } catch (Exception e) {
            synchronized (callback) {
                state = 106;
                callback.onError(new DownloadException(40002, "unknown error", e));
            }
        }
    }
}
