/*
 * Carries bytes over HttpURLConnection for the uploader and downloader. upload streams a fixed
 * number of bytes from a stream the caller owns and returns the answer text; download writes the
 * response to a file, appending after a Range request when resuming. Both use open for shared
 * timeouts and the user agent, and copy, which moves 64 KiB at a time, checks for interruption and
 * reports absolute positions. A refused status becomes ServerMsgException carrying the error body,
 * any other IOException on the connection becomes NetworkException, and local stream failures
 * become KscRuntimeException or KscException with KssDef codes.
 */
package cn.raldemex.android.http;

import android.content.Context;
import android.util.Log;

import cn.raldemex.android.exception.KscException;
import cn.raldemex.android.exception.KscRuntimeException;
import cn.raldemex.android.exception.NetworkException;
import cn.raldemex.android.exception.ServerMsgException;
import cn.raldemex.android.kss.KssDef;
import cn.raldemex.android.utils.ContextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP transport of the storage layer: sends one block as a raw POST body and fetches file
 * content with a GET, reporting progress to an IKscTransferListener.
 */
public class KscHttpTransmitter {
    private static final String LOG_TAG = "KscHttpTransmitter";

    private static final int CONNECT_TIMEOUT = 30 * 1000;

    private static final int READ_TIMEOUT = 60 * 1000;

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Sent as User-Agent on every request. It starts as package name and version, e.g. package
     * "a.b" at version "1.0" gives "a.b/1.0", and setUserAgent replaces it whole.
     */
    private String mUserAgent;

    public KscHttpTransmitter(Context context) {
        mUserAgent = String.format("%s/%s", context.getPackageName(), ContextUtils.getAppVersion(context));
    }

    /**
     * type names the kind of client the agent describes; one agent is sent on every request, so
     * the last one set wins.
     */
    public void setUserAgent(int type, String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * POSTs the next length bytes of data to url as application/octet-stream and returns the body
     * of the answer. Progress is reported as startPos plus the bytes sent.
     */
    public String upload(String url, InputStream data, long length, IKscTransferListener listener, long startPos)
            throws KscException, InterruptedException {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // With fixed-length streaming the body is sent without being buffered in memory, so
            // exactly length bytes must be written.
            conn.setFixedLengthStreamingMode(length);
            OutputStream out = conn.getOutputStream();
            // data is not closed here because the uploader reuses it for the next block; copy
            // never reads past length, leaving data positioned at the next block.
            long sent = copy(data, out, length, listener, startPos, true);
            // A short count means the local stream ended early, which is a local fault rather than
            // a network one, so it is thrown unchecked with ERROR_LOCAL_FILE.
            if (sent < length) {
                throw new KscRuntimeException(KssDef.ERROR_LOCAL_FILE, "local file ended before the block did");
            }
            // Closing the output finishes the body before the status is read.
            out.close();
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ServerMsgException(status, readBody(conn.getErrorStream()), "Failed on upload to " + url);
            }
            return readBody(conn.getInputStream());
        } catch (IOException e) {
            // Covers connect, write and answer-read failures; local read failures were already
            // turned into KscRuntimeException inside copy and never reach this catch.
            throw new NetworkException(KssDef.ERROR_NETWORK, "Failed on upload to " + url + ": " + e, e);
        } finally {
            if (conn != null) {
                // Runs on success and on every failure, so no connection is left open.
                conn.disconnect();
            }
        }
    }

    /**
     * GETs url into target. With resume, the bytes already in target are kept and only the rest
     * is asked for (Range); a server that answers with the whole content restarts the file.
     */
    public void download(String url, File target, boolean resume, IKscTransferListener listener)
            throws KscException, InterruptedException {
        // Example: resuming with a 1000-byte target asks for bytes=1000-; without resume, or with
        // no file there, offset is 0 and no Range header is sent.
        long offset = (resume && target.isFile()) ? target.length() : 0;
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int status = conn.getResponseCode();
            // 200 means the server sent the whole content, so offset is reset and the file is
            // truncated below instead of appended to; 206 keeps the offset.
            if (status == HttpURLConnection.HTTP_OK) {
                offset = 0;
            } else if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new ServerMsgException(status, readBody(conn.getErrorStream()), "Failed on download from " + url);
            }
            InputStream in = conn.getInputStream();
            OutputStream out;
            try {
                // Opened only after the status check, so a refused request leaves the existing
                // file untouched.
                out = new FileOutputStream(target, offset > 0);
            } catch (IOException e) {
                // A failure to open the target is local, so it gets ERROR_LOCAL_IO and is not
                // caught below as a network error.
                throw new KscException(KssDef.ERROR_LOCAL_IO, "Can't write " + target + ": " + e, e);
            }
            try {
                if (listener != null) {
                    // Reports the resume point before any byte arrives, so progress starts at
                    // offset rather than 0.
                    listener.setReceivePos(offset);
                }
                // A length of -1 copies until the response stream ends.
                copy(in, out, -1, listener, offset, false);
            } finally {
                // out is closed before in, and both are closed even when copy throws.
                closeQuietly(out);
                closeQuietly(in);
            }
        } catch (IOException e) {
            throw new NetworkException(KssDef.ERROR_NETWORK, "Failed on download from " + url + ": " + e, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Shared setup of 30 s connect and 60 s read timeouts, no caching and the current user agent;
     * the connection is not yet made when this returns.
     */
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", mUserAgent);
        return conn;
    }

    /**
     * Copies up to length bytes (all of in when length < 0). When sending, in is the local file;
     * when receiving, out is. A failure on the local side is reported as a local error, one on
     * the network side is thrown as IOException.
     */
    private static long copy(InputStream in, OutputStream out, long length, IKscTransferListener listener,
                             long startPos, boolean send) throws IOException, KscException, InterruptedException {
        byte[] buf = new byte[BUFFER_SIZE];
        long done = 0;
        // Ends at length bytes, or at end of stream when length is negative or the source is
        // short; callers check the returned count.
        while (length < 0 || done < length) {
            // Checked once per buffer, so a cancelled transfer stops within 64 KiB;
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // Never asks past length: with length 100000 the reads are 65536 then 34464, and the
            // rest of in is left for the next caller.
            int want = (length < 0) ? buf.length : (int) Math.min(buf.length, length - done);
            int read;
            try {
                read = in.read(buf, 0, want);
            } catch (IOException e) {
                // Which side is local depends on send; a read fails locally only when sending.
                if (send) {
                    throw new KscRuntimeException(KssDef.ERROR_LOCAL_FILE, "Can't read local file: " + e, e);
                }
                throw e;
            }
            if (read < 0) {
                break;
            }
            try {
                out.write(buf, 0, read);
            } catch (IOException e) {
                // A write fails locally only when receiving, where out is the target file.
                if (!send) {
                    throw new KscException(KssDef.ERROR_LOCAL_IO, "Can't write local file: " + e, e);
                }
                throw e;
            }
            done += read;
            if (listener != null) {
                if (send) {
                    listener.setSendPos(startPos + done);
                } else {
                    listener.setReceivePos(startPos + done);
                }
            }
        }
        return done;
    }

    /**
     * Reads a body to its end as UTF-8 and closes it; a null stream, as getErrorStream gives when
     * there is no body, yields an empty string.
     */
    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            while ((read = in.read(buf)) >= 0) {
                body.write(buf, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Close failures are only logged, so they never replace an exception already leaving a
     * transfer.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(LOG_TAG, "close failed", e);
        }
    }
}
