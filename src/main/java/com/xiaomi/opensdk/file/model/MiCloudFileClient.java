/*
 * Wraps one shared uploader and one shared downloader over a single HTTP transmitter and drives an
 * upload in rounds through an UploadContext. The first upload call only hashes the file,
 * getRequestUploadParameter turns the hashes into the request body, getUploadParameter together
 * with UploadContext.setUploadParam loads the server's answer, a further upload call sends the
 * blocks it asked for, and getCommitParameter builds the commit. Downloads go from the answer's
 * storage object through getDownloadParameter to download. Progress callbacks are adapted to
 * MiCloudFileListener.
 */
package com.xiaomi.opensdk.file.model;

import android.content.Context;
import android.util.Log;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.exception.KscRuntimeException;
import cn.raldemex.android.exception.NetworkException;
import cn.raldemex.android.http.IKscTransferListener;
import cn.raldemex.android.http.KscHttpTransmitter;
import cn.raldemex.android.kss.download.KssDownloader;
import cn.raldemex.android.kss.upload.KssUploadInfo;
import cn.raldemex.android.kss.upload.KssUploader;
import cn.raldemex.android.kss.upload.UploadFileInfo;

import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.exception.UnretriableException;
import com.xiaomi.opensdk.file.sdk.FileUploadRequestResult;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves file content for the drive calls: hashes a file and sends the blocks the server asks for,
 * builds the request and commit parameters, and fetches a file's content by its download URL.
 * Failures of the storage layer come out as RetriableException (network) or UnretriableException
 * (refused by the server, or a bad local file; the code is kept).
 */
public class MiCloudFileClient {
    private static final String LOG_TAG = "MiCloudFileClient";

    /**
     * volatile, so that double-checked getInstance never hands out a partly built instance.
     */
    private static volatile MiCloudFileClient sInstance = null;

    private final KssUploader mUploader;

    private final KssDownloader mDownloader;

    private MiCloudFileClient(Context context) {
        // The application context is kept rather than the caller's, so an activity passed to
        // getInstance is not held.
        KscHttpTransmitter transmitter = new KscHttpTransmitter(context.getApplicationContext());
        // No task store: every upload asks the server again which blocks it still needs.
        mUploader = new KssUploader(transmitter, null);
        mDownloader = new KssDownloader(transmitter);
    }

    /**
     * The context of the first call builds the instance; contexts passed later are ignored.
     */
    public static MiCloudFileClient getInstance(Context context) {
        if (sInstance == null) {
            synchronized (MiCloudFileClient.class) {
                if (sInstance == null) {
                    sInstance = new MiCloudFileClient(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The first call, before the server was asked anything, hashes the file and its blocks. Each
     * later call sends the blocks of the last upload request answer that are not sent yet.
     */
    public void upload(UploadContext uploadContext)
            throws InterruptedException, RetriableException, UnretriableException {
        try {
            if (uploadContext.getFileInfo() == null) {
                // The call ends after hashing; nothing is sent until the caller has asked the
                // server with these hashes and set its answer.
                uploadContext.setFileInfo(UploadFileInfo.getFileInfo(uploadContext.getFile()));
                return;
            }
            KssUploadInfo uploadInfo = uploadContext.getUploadInfo();
            // A broken answer is not sent; the context still needs a request, so the caller asks
            // the server again.
            if (uploadInfo == null || uploadInfo.isBroken() || uploadInfo.isCompleted()) {
                // With no answer yet, or one whose blocks are all sent, the call does nothing, so
                // calling it again has no effect.
                return;
            }
            File file = uploadContext.getFile();
            // Ties the task to both path and content: the same path with changed content gives a
            // different SHA-1 and so a different string to hash.
            int taskHash = (file.getAbsolutePath() + ":" + uploadContext.getFileInfo().getSha1()).hashCode();
            mUploader.upload(file, toTransferListener(uploadContext.getListener()), taskHash, uploadInfo);
        } catch (KscRuntimeException e) {
            // Runtime failures of the storage layer keep their code and are always reported as
            // unretriable.
            throw new UnretriableException(e.getMessage(), e.getErrorCode());
        } catch (KscException e) {
            // rethrow always throws, so upload ends with an exception here.
            rethrow(e);
        }
    }

    public RequestUploadParameter getRequestUploadParameter(UploadContext uploadContext) {
        // Needs the hashes from a first upload call; the MIME type is added afterwards through
        // setFileMimeType.
        return new RequestUploadParameter(uploadContext.getFileInfo());
    }

    /**
     * data is the "data" object of the upload request answer; its "storage" object holds the
     * upload id and the blocks.
     */
    public UploadParameter getUploadParameter(JSONObject data) throws JSONException {
        // A JSONException from a missing storage object, uploadId or block url reaches the caller
        // directly, whereas FileUploadRequestResult.create wraps it.
        return new UploadParameter(new FileUploadRequestResult(data.getJSONObject("storage")));
    }

    /**
     * Works both after the blocks were sent and when the server already had the content (only an
     * upload id was set).
     */
    public CommitParameter getCommitParameter(UploadContext uploadContext) {
        UploadFileInfo fileInfo = uploadContext.getFileInfo();
        // Size and SHA-1 are those of the whole file, taken from the first upload call's hashing.
        return new CommitParameter(uploadContext.getUploadId(), fileInfo.getSha1(), fileInfo.getSize());
    }

    /**
     * data is the "data" object of the file's metadata answer; its "storage" object holds the
     * download URL and the size.
     */
    public DownloadParameter getDownloadParameter(JSONObject data) throws JSONException {
        JSONObject storage = data.getJSONObject("storage");
        // getString and getLong throw JSONException when url or size is missing.
        return new DownloadParameter(storage.getString("url"), storage.getLong("size"));
    }

    /**
     * Writes the content to targetFile from its start, replacing what was there.
     */
    public void download(File targetFile, DownloadParameter downloadParameter, MiCloudFileListener listener)
            throws InterruptedException, RetriableException, UnretriableException {
        try {
            mDownloader.download(targetFile, false, toTransferListener(listener), downloadParameter);
        } catch (KscRuntimeException e) {
            throw new UnretriableException(e.getMessage(), e.getErrorCode());
        } catch (KscException e) {
            rethrow(e);
        }
    }

    /**
     * Network failures may pass on a retry; everything else (a refusal, a bad answer, a local
     * write failure) is unretriable with its code.
     */
    private static void rethrow(KscException e) throws RetriableException, UnretriableException {
        Log.e(LOG_TAG, "transfer failed", e);
        if (e instanceof NetworkException) {
            // Both the retry time and the error code are 0 for a network failure.
            throw new RetriableException(e.getMessage(), 0);
        }
        // A ServerMsgException's code is the HTTP status of the refusing answer.
        throw new UnretriableException(e.getMessage(), e.getErrorCode());
    }

    private static IKscTransferListener toTransferListener(final MiCloudFileListener listener) {
        // No listener means no transfer listener, so no progress is reported.
        if (listener == null) {
            return null;
        }
        return new IKscTransferListener() {
            // Totals are kept from the set*Total calls so that each position can be reported
            // against them; a position that comes before any total is reported with a total of 0.
            private long mSendTotal;
            private long mReceiveTotal;

            @Override
            public void setSendTotal(long total) {
                mSendTotal = total;
            }

            @Override
            public void setSendPos(long pos) {
                // After setSendTotal(1000), setSendPos(250) calls onDataSended(250, 1000).
                listener.onDataSended(pos, mSendTotal);
            }

            @Override
            public void setReceiveTotal(long total) {
                mReceiveTotal = total;
            }

            @Override
            public void setReceivePos(long pos) {
                listener.onDataReceived(pos, mReceiveTotal);
            }
        };
    }
}
