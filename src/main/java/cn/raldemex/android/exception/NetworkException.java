/*
 * KscHttpTransmitter wraps any connection IOException in this, with code KssDef.ERROR_NETWORK and
 * the IOException kept as cause.
 */
package cn.raldemex.android.exception;

/**
 * A block transfer failed on the network (connection refused, timeout, broken connection). The
 * same transfer may pass when tried again.
 */
public class NetworkException extends KscException {
    private static final long serialVersionUID = 1L;

    public NetworkException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
