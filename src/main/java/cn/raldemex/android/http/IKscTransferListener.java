/*
 * Positions are absolute offsets in the whole file, not counts for a single call, in both upload
 * and download.
 */
package cn.raldemex.android.http;

/**
 * Progress of one transfer: the total is set first, then the position as bytes go out or come in.
 */
public interface IKscTransferListener {

    void setSendTotal(long total);

    void setSendPos(long pos);

    void setReceiveTotal(long total);

    void setReceivePos(long pos);
}
