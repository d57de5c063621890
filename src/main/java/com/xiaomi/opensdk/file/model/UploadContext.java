/*
 * Holds what MiCloudFileClient writes and reads between calls: the hashes from the first upload
 * call, the current server answer set by setUploadParam, and an upload id for content already on
 * the server. isNeedRequestUpload tells the caller whether to ask the server again, and
 * getUploadId feeds the commit.
 */
package com.xiaomi.opensdk.file.model;

import cn.raldemex.android.kss.upload.KssUploadInfo;
import cn.raldemex.android.kss.upload.UploadFileInfo;

import java.io.File;

/**
 * State of one file upload across the rounds of MiDriveMaster: the file's hashes, the blocks the
 * server asked for and which were sent, or the upload id of content the server already has.
 */
public class UploadContext {

    private final File mFile;

    private final MiCloudFileListener mListener;

    private UploadFileInfo mFileInfo;

    private KssUploadInfo mUploadInfo;

    private String mUploadId;

    public UploadContext(File file, MiCloudFileListener listener) {
        mFile = file;
        mListener = listener;
    }

    /**
     * True until the server has answered that it has the content (setUploadId) or every block it
     * asked for has been sent.
     */
    public boolean isNeedRequestUpload() {
        // After the server answers that it has the content, mUploadId is set and this returns
        // false even though no block was sent.
        return mUploadId == null && (mUploadInfo == null || !mUploadInfo.isCompleted());
    }

    /**
     * Records the upload id of content the server already has; no block needs to be sent.
     */
    public void setUploadId(String uploadId) {
        mUploadId = uploadId;
    }

    /**
     * Starts a new round with the blocks the server asked for; none of them is sent yet.
     */
    public void setUploadParam(UploadParameter uploadParam) {
        // Needs the hashes from the first upload call; it replaces the previous round's answer
        // together with its record of sent blocks.
        mUploadInfo = new KssUploadInfo(mFileInfo, uploadParam.getRequestResult());
    }

    File getFile() {
        return mFile;
    }

    MiCloudFileListener getListener() {
        return mListener;
    }

    UploadFileInfo getFileInfo() {
        return mFileInfo;
    }

    void setFileInfo(UploadFileInfo fileInfo) {
        mFileInfo = fileInfo;
    }

    KssUploadInfo getUploadInfo() {
        return mUploadInfo;
    }

    /**
     * The id set by setUploadId, else the one of the last upload request answer.
     */
    String getUploadId() {
        if (mUploadId != null) {
            return mUploadId;
        }
        // Null before any answer when no id was set; the commit then carries no uploadId.
        return (mUploadInfo == null) ? null : mUploadInfo.getRequestResult().getUploadId();
    }
}
