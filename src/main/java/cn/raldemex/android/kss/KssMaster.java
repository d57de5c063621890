/*
 * Drives resumable uploads and single-request downloads against a remote identified by IRemote.
 * For an upload, it gets or restores upload info keyed by a hash of file, remote and SHA-1. It
 * then lets KssUploader send data until the info reports completion, and commits through the
 * requestor. Upload info persists in UploadTaskStore only when a data factory is supplied.
 * Downloads ask the requestor for a result and hand it to KssDownloader.
 */
package cn.raldemex.android.kss;

import android.content.Context;
import android.text.TextUtils;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.exception.KscRuntimeException;
import cn.raldemex.android.exception.ServerMsgException;
import cn.raldemex.android.http.IKscTransferListener;
import cn.raldemex.android.http.KscHttpTransmitter;
import cn.raldemex.android.kss.download.KssDownloader;
import cn.raldemex.android.kss.upload.KssUploadInfo;
import cn.raldemex.android.kss.upload.KssUploader;
import cn.raldemex.android.kss.upload.UploadFileInfo;
import cn.raldemex.android.kss.upload.UploadTaskStore;
import cn.raldemex.android.utils.ContextUtils;

import com.xiaomi.opensdk.file.exception.ServerException;

import java.io.File;
import java.net.HttpURLConnection;

@Deprecated
public class KssMaster<T extends KssMaster.IRemote> implements KssDef {

    private final UploadTaskStore mTaskStore;

    private final IKssRequestor<? super T> mRequestor;

    private final KssUploader mUploader;

    private final KssDownloader mDownloader;

    public interface IRemote {
        public String getIdentity();
    }

    public KssMaster(Context context, IKssRequestor<? super T> requestor, IDataFactory dataFactory) {
        mRequestor = requestor;
        // Without a data factory there is no store, so upload progress is never persisted or
        // resumed.
        mTaskStore = (dataFactory == null) ? null : new UploadTaskStore(context, dataFactory);

        KscHttpTransmitter transmitter = new KscHttpTransmitter(context);
        // Uploader and downloader share this one transmitter and therefore the same user agent.
        transmitter.setUserAgent(4, getUserAgent(context));

        mUploader = new KssUploader(transmitter, mTaskStore);
        mDownloader = new KssDownloader(transmitter);
    }

    public void upload(File localfile, T remote, IKscTransferListener listener) throws KscException, InterruptedException, ServerException {
        // Missing, unreadable, non-regular or empty files are rejected before any server call.
        if (localfile == null || !localfile.isFile() || !localfile.canRead() || localfile.length() <= 0) {
            throw new KscRuntimeException(ERROR_LOCAL_FILE, localfile + " is not a exist file.");
        }

        UploadFileInfo uploadInfo = UploadFileInfo.getFileInfo(localfile);
        final int taskHash = getUploadHash(localfile, remote, uploadInfo);
        KssUploadInfo infoLocal = null;
        boolean alreadyError = false;
        // Thread.interrupted clears the flag it tests, so the interruption is reported only
        // through the exception at the end.
        while (!Thread.interrupted()) {
            // Info is fetched afresh on the first pass, after a reset, or when the current info
            // reports itself broken.
            if (infoLocal == null || infoLocal.isBroken()) {
                infoLocal = getUploadInfo(localfile, remote, uploadInfo, taskHash);
            }

            if (infoLocal == null) {
                if (listener != null) {
                    listener.setSendTotal(localfile.length());
                    listener.setSendPos(localfile.length());
                }
                return; // upload done
            }

            // After uploader.upload returns, the loop re-checks the same info object for
            // completion or breakage.
            if (!infoLocal.isCompleted()) {
                // 上传文件.
                mUploader.upload(localfile, listener, taskHash, infoLocal);
            } else {
                try {
                    // 服务器认为文件已经完成，发送sha1.
                    mRequestor.commitUpload(localfile, remote, infoLocal);
                    if (listener != null) {
                        listener.setSendTotal(localfile.length());
                        listener.setSendPos(localfile.length());
                    }
                    // Removing the stored info after a successful commit makes a later upload of
                    // the same file start with a new request.
                    deleteUploadInfo(taskHash);
                    return;// commit done
                } catch (ServerException ex) {
                    // 服务器认为文件未完成/失败，需要重来
                    if (alreadyError) {
                        throw ex;
                    }
                    deleteUploadInfo(taskHash);
                    infoLocal = null;
                    alreadyError = true;
                }
            }
        }
        throw new InterruptedException();
    }

    public void download(T remote, File path, IKscTransferListener listener, boolean useCache) throws KscException, InterruptedException, ServerException {
        if (path == null) {
            throw new KscRuntimeException(ERROR_LOCAL_FILE, "Save path can't be null.");
        }

        IKssDownloadRequestResult info = mRequestor.requestDownload(remote);

        // Status 0 counts as success. Otherwise a server message becomes a ServerMsgException with
        // HTTP 200, since the HTTP exchange itself succeeded, and no message becomes a generic
        // KscException.
        if (info == null || info.getStatus() != 0) {
            String message = (info == null) ? null : info.getMessage();
            if (TextUtils.isEmpty(message)) {
                throw new KscException(ERROR_SERVER_DATA, "Unknow error when requestDownload.");
            } else {
                throw new ServerMsgException(HttpURLConnection.HTTP_OK, message, "Failed on requestDownload");
            }
        }

        mDownloader.download(path, useCache, listener, info);
    }

    public void cleanDownload(File path) {
        mDownloader.clean(path);
    }

    private KssUploadInfo getUploadInfo(File localfile, T remote, UploadFileInfo uploadInfo, int key) throws KscException,
            InterruptedException, ServerException {
        // With no store, every call goes to requestUpload and receives a fresh upload ticket.
        KssUploadInfo infoLocal = (mTaskStore == null) ? null : mTaskStore.getUploadInfo(key);

        if (infoLocal == null) {
            // 为指定文件+云端目录申请一个上传ID.
            IKssUploadRequestResult requestResult = mRequestor.requestUpload(localfile, remote, uploadInfo);
            infoLocal = new KssUploadInfo(uploadInfo, requestResult);

            if (mTaskStore != null) {
                mTaskStore.putUploadInfo(key, infoLocal);
            }
        }

        return infoLocal;
    }

    /**
     * Does nothing when persistence is disabled.
     */
    private void deleteUploadInfo(int key) throws InterruptedException {
        if (mTaskStore != null) {
            mTaskStore.removeUploadInfo(key);
        }
    }

    private static String getUserAgent(Context context) {
        // For package "x.y" at app version "1.2" this yields "KssRC4/1.0 x.y/1.2 S3SDK/0.9.0a".
        return String.format("KssRC4/1.0 %s/%s S3SDK/%s", context.getPackageName(), ContextUtils.getAppVersion(context), "0.9.0a");
    }

    /**
     * The key string is path, remote identity and SHA-1 joined by colons, e.g. "/f:id:ab". Its
     * String hashCode is used as the store key. A null uploadInfo contributes an empty SHA-1.
     */
    private static int getUploadHash(File file, IRemote remote, UploadFileInfo uploadInfo) {
        String sha1 = uploadInfo == null ? "" : uploadInfo.getSha1();
        StringBuilder builder = new StringBuilder();
        builder.append(file).append(":");
        builder.append(remote.getIdentity()).append(":");
        builder.append(sha1);
        return builder.toString().hashCode();
    }
}
