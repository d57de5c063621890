/*
 * KssUploader posts each wanted block to getBlockUrl. KssUploadInfo compares getBlockCount with
 * the local block count, and UploadTaskStore saves toJsonString so the result can be rebuilt
 * later.
 */
package cn.raldemex.android.kss;

/**
 * The server's answer to a request for uploading a file: the upload id and, per block index,
 * whether the server wants that block and where to send it.
 */
public interface IKssUploadRequestResult {

    String getUploadId();

    /**
     * One more than the highest block index the answer names.
     */
    int getBlockCount();

    /**
     * True when the answer asks for the block at index; false for a block the server already
     * has or does not name.
     */
    boolean needUploadBlock(int index);

    String getBlockUrl(int index);

    /**
     * The JSON text this result was built from; IDataFactory builds the same result from it.
     */
    String toJsonString();
}
