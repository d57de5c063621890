/*
 * Immutable URL and size, handed to KssDownloader as the request result of a download.
 */
package com.xiaomi.opensdk.file.model;

import cn.raldemex.android.kss.IKssDownloadRequestResult;

/**
 * Where to fetch a file's content and how big it is, from the storage object of the file's
 * metadata answer. It is only built from an answer that passed the error check, so its status is
 * always OK.
 */
public class DownloadParameter implements IKssDownloadRequestResult {

    private final String mUrl;

    private final long mSize;

    DownloadParameter(String url, long size) {
        mUrl = url;
        mSize = size;
    }

    @Override
    public int getStatus() {
        // Fixed values: every instance reports status 0 and a null message, whatever URL it holds.
        return 0;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public long getSize() {
        return mSize;
    }
}
