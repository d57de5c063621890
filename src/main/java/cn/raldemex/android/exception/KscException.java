/*
 * Checked failure of the storage layer that carries an int code beside the message for callers to
 * branch on: a KssDef code, or an HTTP status in ServerMsgException.
 */
package cn.raldemex.android.exception;

/**
 * A failure of the storage (kss) layer, with a numeric code saying what failed.
 */
public class KscException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public KscException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public KscException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
