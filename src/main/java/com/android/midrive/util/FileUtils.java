/*
 * Static helpers working directly on java.io.File. copyFiles and deletes recurse through folders,
 * and move renames first, falling back to copyFiles followed by deletes. getFatVolumeId uses
 * reflection set up once at class load and reports -1 when the platform lacks the method. Failures
 * are mostly reported as false, "" or -1 and logged rather than thrown.
 */
package com.android.midrive.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Local file helpers: copy, move, delete, free space, extensions, opening a file in another app.
 */
public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * The platform's hidden android.os.FileUtils.getFatVolumeId(String), or null where it does not
     * exist.
     */
    private static final Method METHOD_getFatVolumeId;
    static {
        // Looked up once at class load; any failure, such as a missing class or method, leaves the
        // field null.
        Method method = null;
        try {
            method = Class.forName("android.os.FileUtils").getMethod("getFatVolumeId",
                    String.class);
        } catch (Exception e) {
            Log.d(LOG_TAG, "No android.os.FileUtils.getFatVolumeId.");
        }
        METHOD_getFatVolumeId = method;
    }

    /**
     * The extension after the last dot of the name, without the dot, or "" when there is none.
     * Only the last path segment counts: "/a.b/c" gives "", "x.tar.gz" gives "gz".
     */
    public static String getFileExt(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Without a '/' lastIndexOf gives -1, so the whole name is kept; "/a.b/c" keeps only "c"
        // and returns "".
        String fileName = name.substring(name.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The FAT volume id of the volume mounted at path, or -1 when it is removed or cannot be
     * told.
     */
    public static int getFatVolumeId(String path) {
        int id = -1;
        if (METHOD_getFatVolumeId != null && path != null) {
            try {
                // Invoked on null, as a static method; a null or non-Integer result throws, and
                // the exception is caught, leaving -1.
                id = (Integer) METHOD_getFatVolumeId.invoke(null, path);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to get fat volume id of " + path, e);
            }
        }
        return id;
    }

    public static boolean isWriteable(File file) {
        return file.exists() && file.canWrite();
    }

    /**
     * True when child lies below parent, e.g. ("/sdcard", "/sdcard/a/b.db"); false for the parent
     * itself and for "/sdcard1/a".
     */
    public static boolean isChildPath(String parent, String child) {
        if (parent == null || child == null) {
            return false;
        }
        // The separator is added so "/sdcard" does not match "/sdcard1/a", and the length check
        // rejects "/sdcard/" itself.
        String prefix = parent.endsWith(File.separator) ? parent : parent + File.separator;
        return child.startsWith(prefix) && child.length() > prefix.length();
    }

    /**
     * Opens the file with ACTION_VIEW and the MIME type of its extension. Returns false when no
     * app handles it.
     */
    public static boolean openFile(Context context, File file) {
        // Lower-cased before the lookup so "A.PDF" finds the type registered for "pdf".
        String ext = getFileExt(file.getName()).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(LOG_TAG, "No app to open " + file + " as " + mimeType);
            return false;
        }
    }

    /**
     * Copies a file, or a folder with everything in it, to dst. Missing parent folders of dst are
     * created and an existing dst file is overwritten.
     */
    public static boolean copyFiles(File src, File dst) {
        if (src.isDirectory()) {
            // An existing dst folder is reused; false only when it is missing and cannot be
            // created.
            if (!dst.isDirectory() && !dst.mkdirs()) {
                return false;
            }
            String[] names = src.list();
            // list() returns null for an unreadable folder, which is then copied as empty and
            // still returns true.
            if (names != null) {
                for (String name : names) {
                    // Stops at the first failure; files copied before it stay in dst.
                    if (!copyFiles(new File(src, name), new File(dst, name))) {
                        return false;
                    }
                }
            }
            return true;
        }

        File parent = dst.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // The result is ignored; if the folder cannot be made, the FileOutputStream open fails
            // and the copy returns false.
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to copy " + src + " to " + dst, e);
            return false;
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, in);
            MoreCloseables.closeQuietly(LOG_TAG, out);
        }
    }

    /**
     * Renames from to to, creating the parent folders of to. Where a rename is not possible (for
     * example across volumes) it copies and then deletes the source.
     */
    public static boolean move(File from, File to) {
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        // A rename moves the file without copying data and is tried first.
        if (from.renameTo(to)) {
            return true;
        }
        // The source is deleted only after a complete copy, so a failed copy leaves it in place.
        return copyFiles(from, to) && deletes(from);
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left, including
     * when the target did not exist.
     */
    public static boolean deletes(File file) {
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Child results are ignored; a child that stays behind makes the final delete
                    // of its non-empty folder return false.
                    deletes(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Bytes available to this app on the volume holding path; 0 when path does not exist.
     */
    public static long getFreeSize(String path) {
        // getUsableSpace returns 0 for a path that does not exist.
        return new File(path).getUsableSpace();
    }

    /**
     * True when the folder exists afterwards, whether it was there already or was created.
     */
    public static boolean mkdirs(String path) {
        File dir = new File(path);
        // isDirectory is tested first because mkdirs returns false when the folder already exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The app's folder on external storage, "Android/data/&lt;package&gt;/files", or ".../cache"
     * when cache is true. The folder is not created here.
     */
    public static File getExternalDataDir(Context context, boolean cache) {
        // Built from the storage root and the package name.
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android/data"),
                context.getPackageName());
        return new File(dataDir, cache ? "cache" : "files");
    }
}
