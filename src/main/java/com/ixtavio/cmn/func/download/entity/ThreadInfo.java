/*
 * Bounds are fixed at construction, while downloadedLength is updated by the downloading thread
 * and may be read from others. The range is inclusive, so startPos 0 and endPos 99 span 100 bytes.
 */
package com.ixtavio.cmn.func.download.entity;

/**
 * One download thread's segment: the inclusive byte range startPos..endPos and how many bytes of it
 * are saved.
 */
public class ThreadInfo {

    private final int threadId;
    private final long startPos;
    private final long endPos;
    /**
     * Volatile, so a reader on another thread sees the latest value written, though a
     * read-then-write from two threads can still lose an update.
     */
    private volatile long downloadedLength;

    public ThreadInfo(int threadId, long startPos, long endPos, long downloadedLength) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.downloadedLength = downloadedLength;
    }

    public int getThreadId() {
        return threadId;
    }

    public long getStartPos() {
        return startPos;
    }

    public long getEndPos() {
        return endPos;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public void setDownloadedLength(long downloadedLength) {
        this.downloadedLength = downloadedLength;
    }
}
