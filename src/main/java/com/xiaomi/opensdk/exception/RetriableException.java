/*
 * Checked exception that carries, next to its message, how long to wait before sending the request
 * again and an error code; both are fixed when it is built.
 */
package com.xiaomi.opensdk.exception;

/**
 * A failure that may pass when the request is sent again after getRetryTime() milliseconds:
 * the network failed or the server asked for a retry. The error code is 0 when the server gave
 * none.
 */
public class RetriableException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Delay in milliseconds; MiCloudFileClient sets 0 for network failures.
     */
    private final long mRetryTime;
    /**
     * MiCloudFileClient also leaves this at 0 for network failures.
     */
    private final long mErrorCode;

    public RetriableException(String description, long retryTime) {
        this(description, retryTime, 0);
    }

    public RetriableException(String description, long retryTime, long errorCode) {
        super(description);
        mRetryTime = retryTime;
        mErrorCode = errorCode;
    }

    public long getRetryTime() {
        return mRetryTime;
    }

    public long getErrorCode() {
        return mErrorCode;
    }
}
