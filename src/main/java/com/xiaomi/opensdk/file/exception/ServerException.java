/*
 * Checked exception that keeps the status code of the failing answer next to its message, so
 * callers can act on the code.
 */
package com.xiaomi.opensdk.file.exception;

/**
 * The storage server answered a block transfer or a commit with a failure status.
 */
public class ServerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public ServerException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
