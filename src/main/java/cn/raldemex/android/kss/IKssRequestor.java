/*
 * Server-side steps of a KSS transfer, typed by the remote descriptor: obtain download info,
 * obtain an upload ticket, and commit a finished upload. KssMaster calls each one around its
 * transfers.
 */
package cn.raldemex.android.kss;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.kss.upload.KssUploadInfo;
import cn.raldemex.android.kss.upload.UploadFileInfo;

import com.xiaomi.opensdk.file.exception.ServerException;

import java.io.File;

public interface IKssRequestor<T extends KssMaster.IRemote> {
    public IKssDownloadRequestResult requestDownload(T remote) throws KscException, InterruptedException, ServerException;

    public IKssUploadRequestResult requestUpload(File localfile, T remote, UploadFileInfo uploadInfo) throws KscException, InterruptedException, ServerException;

    /**
     * KssMaster calls this once the upload info reports completion. A ServerException here makes
     * it restart the upload once.
     */
    public void commitUpload(File localfile, T remote, KssUploadInfo uploadInfo) throws KscException, InterruptedException, ServerException;
}
