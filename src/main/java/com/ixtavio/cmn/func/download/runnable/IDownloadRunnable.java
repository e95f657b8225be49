package com.ixtavio.cmn.func.download.runnable;

import com.ixtavio.cmn.func.download.entity.DownloadException;

/**
 * A download thread over one segment, stopped by cancel or pause; its Callback hears onFinish or
 * onError (never after a pause or cancel).
 */
public interface IDownloadRunnable extends Runnable {

    void cancel();

    void pause();

    boolean isStarted();

    boolean isFinished();

    long getOffset();

    long getLength();

    long getDownloaded();

    interface Callback {
        void onFinish();

        /**
         * Carries the code and message of the failure that ended this segment.
         */
        void onError(DownloadException e);
    }
}
