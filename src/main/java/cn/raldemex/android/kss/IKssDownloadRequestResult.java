/*
 * KssDownloader takes the URL to fetch from this, and uses the size to tell when a cached file is
 * already complete.
 */
package cn.raldemex.android.kss;

/**
 * The server's answer to a request for downloading a file.
 */
public interface IKssDownloadRequestResult {

    /**
     * 0 when the download may go ahead; otherwise getMessage() says why not.
     */
    int getStatus();

    String getMessage();

    String getUrl();

    /**
     * Size of the file content in bytes.
     */
    long getSize();
}
