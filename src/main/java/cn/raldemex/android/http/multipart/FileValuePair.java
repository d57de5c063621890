/*
 * An immutable name/file pair that fits the NameValuePair interface, so a file can travel
 * alongside ordinary form fields. Its value is the file's bare name. Equality and hashing both use
 * the name and the File, so the two stay consistent.
 */
package cn.raldemex.android.http.multipart;

import android.text.TextUtils;

import java.io.File;

import org.apache.http.NameValuePair;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.LangUtils;

public class FileValuePair implements NameValuePair, Cloneable {

    private final String name;

    private final File file;

    /**
     * Constructor taking a name and a file.
     *
     * @param name  The name.
     * @param file The file.
     */
    public FileValuePair(final String name, final File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        // Only the last path segment is returned, not the full path that toString shows.
        return file.getName();
    }


    public File getFile() {
        return file;
    }

    /**
     * Get a string representation of this pair.
     *
     * @return A human-readable string representation of this name-value pair.
     */
    public String toString() {
        // The extra 12 characters cover "=File[path=" (11) plus "]" (1). For example, name "doc"
        // with path "/a.txt" gives 3+6+12 = 21, which is exactly the length of
        // "doc=File[path=/a.txt]".
        final int len = this.name.length() + (this.file == null ? 0 : this.file.getPath().length() + 12);
        final CharArrayBuffer buffer = new CharArrayBuffer(len);
        buffer.append(this.name);
        if (this.file != null) {
            buffer.append("=File[path=");
            buffer.append(this.file.getPath());
            buffer.append("]");
        }
        return buffer.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null) return false;
        if (this == object) return true;
        if (object instanceof FileValuePair) {
            FileValuePair that = (FileValuePair) object;
            // Both helpers treat two nulls as equal, so pairs with a null name or null file can
            // still compare equal.
            return TextUtils.equals(this.name, that.name) &&
                    LangUtils.equals(this.file, that.file);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds name and file into the hash in the same order that equals compares them, so equal
        // pairs hash alike.
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, this.name);
        hash = LangUtils.hashCode(hash, this.file);
        return hash;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields, so the clone shares the same name String and File
        // instances.
        return super.clone();
    }

}
