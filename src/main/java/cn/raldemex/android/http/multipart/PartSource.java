package cn.raldemex.android.http.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of one multipart body part; each createInputStream call yields a new stream.
 */
public interface PartSource {

    /**
     * Return the current length of the source.
     *
     * @return the length
     */
    public abstract long getLength();

    /**
     * Return the current filename
     *
     * @return the filename
     */
    public abstract String getFileName();

    /**
     * Return a new {@link InputStream}
     * @return the stream
     */
    public abstract InputStream createInputStream() throws IOException;

}
