/*
 * Package-private wrapper that carries the parsed upload request answer from getUploadParameter to
 * UploadContext.setUploadParam.
 */
package com.xiaomi.opensdk.file.model;

import cn.raldemex.android.kss.IKssUploadRequestResult;

/**
 * What the server's upload request answer says: the upload id and the blocks to send.
 */
public class UploadParameter {

    private final IKssUploadRequestResult mRequestResult;

    UploadParameter(IKssUploadRequestResult requestResult) {
        mRequestResult = requestResult;
    }

    IKssUploadRequestResult getRequestResult() {
        return mRequestResult;
    }
}
