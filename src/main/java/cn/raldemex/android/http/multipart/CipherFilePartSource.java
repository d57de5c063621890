/*
 * A file-backed multipart source whose bytes are passed through a Cipher as they are read. It
 * reports the length of the cipher output, not of the file on disk. That length is found by
 * streaming the whole transformed content once and is then cached.
 */
package cn.raldemex.android.http.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NullCipher;

public class CipherFilePartSource extends FilePartSource {

    /**
     * -1 means the length has not been computed yet. Any other value is the cached result of
     * getLength.
     */
    private long length = -1;

    private Cipher cipher;

    public CipherFilePartSource(File file, Cipher cipher) throws FileNotFoundException {
        super(file);
        this.cipher = cipher;
    }

    public CipherFilePartSource(String name, File file, Cipher cipher) throws FileNotFoundException {
        super(name, file);
        this.cipher = cipher;
    }

    /**
     * @see PartSource#createInputStream()
     */
    @Override
    public InputStream createInputStream() throws IOException {
        InputStream stream = super.createInputStream();
        // Without a cipher, NullCipher passes bytes through unchanged, so callers always receive a
        // CipherInputStream.
        return cipher == null  ? new CipherInputStream(stream, new NullCipher()) : new CipherInputStream(stream, cipher);
    }

    /**
     * @see PartSource#getLength()
     */
    @Override
    public long getLength() {
        // The cipher output can differ in size from the file, so the length is counted by reading
        // the whole stream in 1024-byte blocks. This happens only on the first call.
        if (length == -1) {
            InputStream stream = null;
            byte[] buf = new byte[1024];
            long length = 0;
            int read;
            try {
                stream = createInputStream();
                while ((read = stream.read(buf)) >= 0) {
                    length += read;
                }
                this.length = length;
            } catch (IOException e) {
                // A read failure is cached as length 0, so later calls do not retry.
                this.length = 0;
            } finally {
                try {
                    // If createInputStream threw, stream is still null; the resulting exception is
                    // swallowed by the catch below.
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return this.length;
    }
}
