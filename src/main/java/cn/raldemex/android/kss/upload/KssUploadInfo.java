/*
 * Joins the hashed local file with the server's upload answer and a sent flag for each block.
 * KssUploader checks needUpload and marks blocks with setBlockFinished, and UploadTaskStore saves
 * and restores the flags. Block indexes run from 0 to the local block count minus one.
 */
package cn.raldemex.android.kss.upload;

import cn.raldemex.android.kss.IKssUploadRequestResult;

/**
 * State of one upload: the local file's blocks, the server's answer saying which blocks it wants,
 * and which of those have been sent.
 */
public class KssUploadInfo {

    private final UploadFileInfo mFileInfo;

    private final IKssUploadRequestResult mRequestResult;

    /**
     * One flag per local block; they start false and are only ever set, never cleared.
     */
    private final boolean[] mFinished;

    public KssUploadInfo(UploadFileInfo fileInfo, IKssUploadRequestResult requestResult) {
        mFileInfo = fileInfo;
        mRequestResult = requestResult;
        mFinished = new boolean[fileInfo.getBlockCount()];
    }

    public UploadFileInfo getFileInfo() {
        return mFileInfo;
    }

    public IKssUploadRequestResult getRequestResult() {
        return mRequestResult;
    }

    /**
     * True when there is no answer, or the answer names blocks the local file does not have: the
     * upload must be requested again.
     */
    public boolean isBroken() {
        // Example: a 3-block file with an answer naming index 3 has a block count of 4, which is
        // more than 3, so the upload is broken. An answer naming fewer blocks is accepted.
        return mRequestResult == null || mRequestResult.getBlockCount() > mFileInfo.getBlockCount();
    }

    /**
     * True when every block the server asked for has been sent.
     */
    public boolean isCompleted() {
        if (isBroken()) {
            return false;
        }
        for (int i = 0; i < mFinished.length; i++) {
            if (needUpload(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the server asked for the block at index and it has not been sent yet.
     */
    public boolean needUpload(int index) {
        return !mFinished[index] && mRequestResult.needUploadBlock(index);
    }

    public boolean isBlockFinished(int index) {
        return mFinished[index];
    }

    public void setBlockFinished(int index) {
        mFinished[index] = true;
    }
}
