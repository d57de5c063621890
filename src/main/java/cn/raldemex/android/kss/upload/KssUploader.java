/*
 * Drives one upload through a single input stream over the whole file. For each block in order, it
 * either posts the block's bytes through KscHttpTransmitter and checks the JSON answer, or reads
 * past them. After every accepted block it marks the shared KssUploadInfo and, when there is a
 * task store, saves it, so a later run restored from UploadTaskStore sends only the blocks still
 * wanted. Block sizes come from the KssUploadInfo, not the file, so both must describe the same
 * content.
 */
package cn.raldemex.android.kss.upload;

import android.util.Log;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.exception.KscRuntimeException;
import cn.raldemex.android.exception.ServerMsgException;
import cn.raldemex.android.http.IKscTransferListener;
import cn.raldemex.android.http.KscHttpTransmitter;
import cn.raldemex.android.http.multipart.CipherFilePartSource;
import cn.raldemex.android.http.multipart.PartSource;
import cn.raldemex.android.kss.IKssUploadRequestResult;
import cn.raldemex.android.kss.KssDef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the blocks of a file that the server asked for, one POST per block, in file order. Each
 * sent block is marked in the KssUploadInfo, which is saved to the task store when there is one.
 */
public class KssUploader {
    private static final String LOG_TAG = "KssUploader";

    private final KscHttpTransmitter mTransmitter;

    /**
     * May be null; progress is then kept only in memory.
     */
    private final UploadTaskStore mTaskStore;

    public KssUploader(KscHttpTransmitter transmitter, UploadTaskStore taskStore) {
        mTransmitter = transmitter;
        mTaskStore = taskStore;
    }

    /**
     * Reads the file once from the start. Blocks the server does not want are read past; the
     * progress still counts them, so it ends at the file size.
     */
    public void upload(File file, IKscTransferListener listener, int taskHash, KssUploadInfo uploadInfo)
            throws KscException, InterruptedException {
        UploadFileInfo fileInfo = uploadInfo.getFileInfo();
        IKssUploadRequestResult requestResult = uploadInfo.getRequestResult();
        if (listener != null) {
            listener.setSendTotal(fileInfo.getSize());
        }
        InputStream in = null;
        try {
            // No cipher: the block bytes are sent as they are in the file.
            PartSource source = new CipherFilePartSource(file, null);
            in = source.createInputStream();
            // File position where the current block starts, passed to the transmitter so progress
            // stays absolute.
            long offset = 0;
            for (int i = 0; i < fileInfo.getBlockCount(); i++) {
                long size = fileInfo.getBlockSize(i);
                if (uploadInfo.needUpload(i)) {
                    // The transmitter reads exactly size bytes from in, leaving it at the start of
                    // the next block.
                    String answer = mTransmitter.upload(requestResult.getBlockUrl(i), in, size, listener, offset);
                    checkAnswer(answer, i);
                    // Marked only after the server answered OK, so a failed block is still wanted
                    // on the next run.
                    uploadInfo.setBlockFinished(i);
                    if (mTaskStore != null) {
                        mTaskStore.putUploadInfo(taskHash, uploadInfo);
                    }
                } else {
                    // Skipped blocks must still be read, because the stream is sequential.
                    skip(in, size);
                }
                offset += size;
                if (listener != null) {
                    // Reported here too, so progress also moves past skipped blocks; with 4 MiB
                    // blocks, skipping block 0 reports 4194304.
                    listener.setSendPos(offset);
                }
            }
        } catch (IOException e) {
            // These IOExceptions come from opening or reading the local file; network failures
            // were already wrapped by the transmitter.
            throw new KscRuntimeException(KssDef.ERROR_LOCAL_FILE, "Can't read " + file + ": " + e, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "close failed", e);
                }
            }
        }
    }

    /**
     * The answer to a block is {"stat":"OK",...}; any other stat is a refusal.
     */
    private static void checkAnswer(String answer, int index) throws KscException {
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (JSONException e) {
            throw new KscException(KssDef.ERROR_SERVER_DATA, "Bad answer to block " + index + ": " + answer, e);
        }
        // A missing stat reads as an empty string and counts as a refusal; status 200 is passed
        // because the HTTP request itself succeeded.
        if (!"OK".equals(json.optString("stat"))) {
            throw new ServerMsgException(HttpURLConnection.HTTP_OK, json.optString("message"), "Failed on upload block " + index);
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long left = count;
        while (left > 0) {
            int read = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (read < 0) {
                throw new KscRuntimeException(KssDef.ERROR_LOCAL_FILE, "local file ended before the block did");
            }
            left -= read;
        }
    }
}
