/*
 * Upload-side factory that turns a raw upload-request response string into a result by delegating
 * to FileUploadRequestResult.create, letting its KscException propagate.
 */
package com.xiaomi.opensdk.file.sdk;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.kss.IDataFactory;
import cn.raldemex.android.kss.IKssUploadRequestResult;

public class FileDataFactory implements IDataFactory {

    @Override
    public IKssUploadRequestResult createUploadRequestResult(String data) throws KscException {
        return  FileUploadRequestResult.create(data);
    }
}
