package com.ixtavio.cmn.func.download.entity;

/**
 * A download failure or stop with its code (103 paused, 104 canceled, 106 and 20001.. failures).
 */
public class DownloadException extends Exception {

    private final int errorCode;

    /**
     * The code is fixed at construction. The message may be null.
     */
    public DownloadException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DownloadException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the same text as getMessage, so it may be null.
     */
    public String getErrorMessage() {
        return getMessage();
    }
}
