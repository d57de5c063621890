/*
 * Skips the network when the local file already holds at least the reported size. Otherwise it
 * hands resuming or restarting to KscHttpTransmitter.download, passing useCache as the resume
 * flag; the progress total comes from the request result.
 */
package cn.raldemex.android.kss.download;

import android.util.Log;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.http.IKscTransferListener;
import cn.raldemex.android.http.KscHttpTransmitter;
import cn.raldemex.android.kss.IKssDownloadRequestResult;

import java.io.File;

/**
 * Fetches a file's content from the URL of a download request result into a local file.
 */
public class KssDownloader {
    private static final String LOG_TAG = "KssDownloader";

    private final KscHttpTransmitter mTransmitter;

    public KssDownloader(KscHttpTransmitter transmitter) {
        mTransmitter = transmitter;
    }

    /**
     * With useCache, bytes left in path by an earlier, broken download are kept and only the rest
     * is fetched; without it path is written from the start.
     */
    public void download(File path, boolean useCache, IKscTransferListener listener, IKssDownloadRequestResult result)
            throws KscException, InterruptedException {
        if (!useCache) {
            // Deleting first leaves the transmitter no file to resume, so it sends no Range and
            // writes a fresh file.
            clean(path);
        }
        if (listener != null) {
            listener.setReceiveTotal(result.getSize());
        }
        // A size of 0 never counts as cached, so an empty file is always fetched. With size 500, a
        // file of 500 bytes or more returns at once.
        if (path.isFile() && path.length() >= result.getSize() && result.getSize() > 0) {
            // Everything is already in the cache.
            if (listener != null) {
                listener.setReceivePos(path.length());
            }
            return;
        }
        mTransmitter.download(result.getUrl(), path, useCache, listener);
    }

    /**
     * Drops what an earlier download left in path.
     */
    public void clean(File path) {
        if (path.exists() && !path.delete()) {
            Log.w(LOG_TAG, "can't delete " + path);
        }
    }
}
