/*
 * Builds an upload-request result from a JSON string, or throws KscException.
 */
package cn.raldemex.android.kss;

import cn.raldemex.android.exception.KscException;

public interface IDataFactory {
    public IKssUploadRequestResult createUploadRequestResult(String json) throws KscException;
}
