/*
 * Unchecked counterpart of KscException, thrown where a local file is bad or ends early. It can
 * pass through methods that only declare KscException and InterruptedException, and still exposes
 * a code through getErrorCode.
 */
package cn.raldemex.android.exception;

/**
 * A bad argument or local state given to the storage (kss) layer, such as a missing, unreadable
 * or empty local file. Unchecked, with a code like KscException.
 */
public class KscRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public KscRuntimeException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public KscRuntimeException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
