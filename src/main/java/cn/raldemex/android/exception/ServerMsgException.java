/*
 * Keeps the HTTP status both in its own field and as the error code, and builds the message as
 * detail, a colon, then the server text. KssUploader passes status 200 when a block answer is
 * refused.
 */
package cn.raldemex.android.exception;

/**
 * The storage server answered but refused the request. The status is the HTTP status of the
 * answer and the server message its text.
 */
public class ServerMsgException extends KscException {
    private static final long serialVersionUID = 1L;

    private final int mStatus;

    private final String mServerMsg;

    public ServerMsgException(int status, String serverMsg, String detail) {
        super(status, detail + ": " + serverMsg);
        mStatus = status;
        mServerMsg = serverMsg;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getServerMsg() {
        return mServerMsg;
    }
}
