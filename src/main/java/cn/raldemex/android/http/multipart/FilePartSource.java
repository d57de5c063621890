/*
 * Wraps a local file as a PartSource. The constructor checks once that it is a readable regular
 * file, and each createInputStream call opens a new stream from the start, which the caller must
 * close.
 */
package cn.raldemex.android.http.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Part source that reads a local file. The file must be a readable regular file.
 */
public class FilePartSource implements PartSource {

    private final File mFile;

    private final String mFileName;

    public FilePartSource(File file) throws FileNotFoundException {
        this(null, file);
    }

    public FilePartSource(String fileName, File file) throws FileNotFoundException {
        // A null file is rejected with the same exception as a directory or missing path, and its
        // message then prints null.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file + " is not a normal file.");
        }
        if (!file.canRead()) {
            throw new FileNotFoundException(file + " is not readable.");
        }
        mFile = file;
        mFileName = fileName;
    }

    @Override
    public long getLength() {
        // Read from the file on each call, so it follows changes made after construction.
        return mFile.length();
    }

    /**
     * The name given to the constructor, or the file's own name when none was given.
     */
    @Override
    public String getFileName() {
        return (mFileName == null) ? mFile.getName() : mFileName;
    }

    @Override
    public InputStream createInputStream() throws IOException {
        return new FileInputStream(mFile);
    }
}
