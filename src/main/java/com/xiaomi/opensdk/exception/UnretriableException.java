/*
 * Checked exception that holds a message and a numeric error code. The Throwable constructor wraps
 * a cause with code 0, and getDescription returns the same text as getMessage.
 */
package com.xiaomi.opensdk.exception;

/**
 * A failure that the same request will meet again: the server refused it, or its answer could
 * not be read. The error code is the server's code, or 0 when there is none.
 */
public class UnretriableException extends Exception {
    private static final long serialVersionUID = 1L;

    private final long mErrorCode;

    public UnretriableException(String description) {
        this(description, 0);
    }

    public UnretriableException(String description, long errorCode) {
        super(description);
        mErrorCode = errorCode;
    }

    public UnretriableException(Throwable cause) {
        // Exception(Throwable) sets the message to the cause's toString, so getDescription then
        // returns the cause's class name and message.
        super(cause);
        mErrorCode = 0;
    }

    public long getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return getMessage();
    }
}
