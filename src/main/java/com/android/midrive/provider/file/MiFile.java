/*
 * Extends an entity row with its full path, read from the "files" view, which joins entities to
 * folders and computes path as parent + "/" + name. Constructors from field values resolve the
 * folder id of the path's parent through the MiFolder map and store the collated path in mPath.
 * update and updatePath keep mPath in step with the columns that the superclass recomputes. Static
 * helpers build the provider URIs and projections, and they clean paths: they collate slashes,
 * replace reserved characters with '_' and compute depth.
 */
package com.android.midrive.provider.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MiFile extends MiEntity {

    static final char REPLACE_CHAR = '_';

    private static final char[] ILLEGAL_CHARS = {
        '<', '>', '*', '|', ':', '?', '\"', '\n', '\\'
    };

    /**
     * Maps each illegal character's code to '_'; replaceIllegalChars looks every character up with
     * itself as the default, so other characters pass through.
     */
    private static final SparseIntArray ILLEGAL_ARRAY = new SparseIntArray(ILLEGAL_CHARS.length);
    static {
        for (char illegalChar : ILLEGAL_CHARS) {
            ILLEGAL_ARRAY.put(illegalChar, REPLACE_CHAR);
        }
    }

    /**
     * Nested column lists: PROJECTION_LIMIT has 12 columns, PROJECTION_NORMAL adds 4 more, and
     * PROJECTION_FULL adds extension, label and one column per type. "path" and "parent" come from
     * the view and the folders table.
     */
    public static final String[] PROJECTION_LIMIT;
    public static final String[] PROJECTION_NORMAL;
    public static final String[] PROJECTION_FULL;
    static {
        ArrayList<String> list = new ArrayList<String>();
        list.add("_id");
        list.add("path");
        list.add("name");
        list.add("parent");
        list.add("parent_id");
        list.add("file_id");
        list.add("folder_id");
        list.add("type");
        list.add("size");
        list.add("create_time");
        list.add("modify_time");
        list.add("thumb_url");
        // toArray copies the list at this point, so each projection is a prefix of the next.
        PROJECTION_LIMIT = list.toArray(new String[list.size()]);
        list.add("_count");
        list.add("file_count");
        list.add("rev");
        list.add("sha1");
        PROJECTION_NORMAL = list.toArray(new String[list.size()]);

        list.add("extension");
        list.add("label");
        list.addAll(Arrays.asList(TYPE_COUNT_COLUMNS));
        PROJECTION_FULL = list.toArray(new String[list.size()]);
    }

    private static Uri sContentUri = null;

    /**
     * The three URIs below are each built on first use from the provider's base URI and cached;
     * they differ only in the appended segment.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(), "file");
        }
        return sContentUri;
    }

    private static Uri sPathUri = null;

    public static Uri getPathUri() {
        if (sPathUri == null) {
            sPathUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(), "path");
        }
        return sPathUri;
    }

    private static Uri sVFileUri = null;

    public static Uri getVFileUri() {
        if (sVFileUri == null) {
            sVFileUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(), "v_file");
        }
        return sVFileUri;
    }

    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder("files") {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            // Example: parent "/a" and name "b.txt" give path "/a/b.txt"; a NULL parent gives
            // "/b.txt".
            String pathKey = String.format("(ifnull(%s,'')||'/'||%s) AS %s", "parent",
                    "name", "path");
            // A LEFT OUTER JOIN keeps entities that have no folders row with a matching fid; their
            // folder columns are NULL.
            String linkTable = String.format("%s LEFT OUTER JOIN %s ON (%s.%s = %s.%s)",
                    "entities", "folders", "entities", "folder_id",
                    "folders", "fid");
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT *");
            sb.append(", ").append(pathKey);
            sb.append(" FROM ").append(linkTable);
            SQLUtility.createView(db, "files", sb.toString());

        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The view is created only for an old version below 1; the method returns true for
            // every version.
            if (oldVersion < 1) {
                createTable(null, db);
            }
            return true;
        }

        @Override
        public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            return oldVersion <= 1;
        }

        // "files" is a view, so it is dropped as a view, not as a table.
        @Override
        public void dropTable(SQLiteDatabase db) {
            SQLUtility.dropView(db, "files");
        }
    };

    /**
     * Not an entities column; it is held beside the row's values and returned by getPath and
     * getParent.
     */
    private String mPath;

    public MiFile(Cursor c) {
        super(c);
        // The cursor must carry a "path" column, as rows of the files view do;
        // getColumnIndexOrThrow throws IllegalArgumentException otherwise.
        int index = c.getColumnIndexOrThrow("path");
        mPath = c.getString(index);
    }

    public MiFile(ContentResolver cr, String path, String extension) {
        super(getFolderIdFromPath(cr, path), parseName(path), extension);
        mPath = FileProvider.collatePath(path);
    }

    public MiFile(ContentResolver cr, MiDriveFile file) {
        super(getFolderIdFromPath(cr, file.path), file.id, file.parentId, parseName(file.path),
                file.isFile() ? TYPE_FILE : TYPE_FOLDER, file.sha1, file.size, file.createTime,
                file.modifyTime, file.revision, file.thumbUrl);

        mPath = FileProvider.collatePath(file.path);
    }

    public MiFile(ContentResolver cr, String path, String fileId,
            String fileParentId, int type, String checkSum, long size, Long createTime,
            Long modifyTime, String rev, String thumbUrl) {
        // Only TYPE_FILE stays a file here; every other value, not just TYPE_FOLDER, becomes a
        // folder.
        super(getFolderIdFromPath(cr, path), fileId, fileParentId, parseName(path), type == TYPE_FILE ? TYPE_FILE
                : TYPE_FOLDER, checkSum, size, createTime,
                modifyTime, rev, thumbUrl);
        mPath = FileProvider.collatePath(path);
    }

    public String getFileId() {
        return getString("file_id");
    }

    public String getParentId() {
        return getString("parent_id");
    }

    public boolean isFolder() {
        return getInt("type") == TYPE_FOLDER;
    }

    public boolean isFile() {
        return getInt("type") == TYPE_FILE;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * java.io.File.getParent returns null for "/" or a path with no separator.
     */
    public String getParent() {
        File f = new File(mPath);
        return f.getParent();
    }

    public String getThumbUrl() {
        return getString("thumb_url");
    }

    /**
     * The folder id of the record's parent directory is resolved before the shared update runs.
     */
    public void update(ContentResolver cr, MiDriveFile file) {
        int parentId = getFolderIdFromPath(cr, file.path);
        update(parentId, file);
    }

    @Override
    public void update(int parentId, MiDriveFile file) {
        mPath = FileProvider.collatePath(file.path);
        super.update(parentId, file);
    }

    @Override
    public void updatePath(ContentResolver cr, String path) {
        mPath = path;
        super.updatePath(cr, path);
    }

    /**
     * The parent directory is taken with java.io.File.getParent and passed to makeFolderId, which
     * yields the folder_id stored on the row.
     */
    private static int getFolderIdFromPath(ContentResolver cr, String path) {
        String parent = new File(path).getParent();
        MiFolder.FolderMap map = MiFolder.getMap(cr);
        return map.makeFolderId(parent);
    }

    /**
     * Collates the path first, then replaces reserved characters. Example: "a//b:c" with
     * FileProvider's collation gives a path such as "/a/b_c".
     */
    public static String makeRequestPath(ContentResolver cr, String path) {
        path = FileProvider.collatePath(path);
        path = replaceIllegalChars(path);
        return path;
    }

    /**
     * Null stays null. Otherwise each character is mapped through ILLEGAL_ARRAY: "a:b?.txt"
     * becomes "a_b_.txt". Both strings are logged at debug level.
     */
    public static String replaceIllegalChars(String dirty) {

        String result = null;
        if (dirty == null) {
            result = null;
        } else {
            StringBuffer sb = new StringBuffer();
            char dirtyChar = (char) 0;
            for (int i = 0; i < dirty.length(); i++) {
                dirtyChar = dirty.charAt(i);
                sb.append((char) ILLEGAL_ARRAY.get(dirtyChar, dirtyChar));
            }
            Log.d("MiFile", "replace from:" + dirty + " to:" + sb.toString());
            result = sb.toString();
        }
        return result;
    }

    /**
     * A fileId is appended only after a positive dirId. Example: (5, 9) gives ".../v_file/5/9",
     * while (null, 9) gives just ".../v_file".
     */
    public static Uri generateNotifyUri(Long dirId, Long fileId) {
        Uri.Builder notifyBuilder = getVFileUri().buildUpon();
        if (dirId != null && dirId > 0) {
            notifyBuilder = ContentUris.appendId(notifyBuilder, dirId);
            if (fileId != null && fileId > 0) {
                notifyBuilder = ContentUris.appendId(notifyBuilder, fileId);
            }
        }
        return notifyBuilder.build();
    }

    /**
     * Null yields the shared PROJECTION_NORMAL array itself; any other projection is copied
     * element by element into a new array.
     */
    public static String[] transformProjection(String[] projection) {
        String[] transProjection;
        if (projection == null) {
            transProjection = PROJECTION_NORMAL;
        } else {
            transProjection = new String[projection.length];
            for (int i = 0, size = projection.length; i < size; i++) {
                transProjection[i] = projection[i];
            }
        }
        return transProjection;
    }

    /**
     * The leading separator yields an empty first segment, hence the minus 1. Example: "/a/b"
     * splits to ["", "a", "b"], so depth 2. "/" splits to an empty array, and the -1 is clamped to
     * 0.
     */
    public static int getDepth(String cleanPath) {
        int depth = 0;
        if (!TextUtils.isEmpty(cleanPath)) {
            String[] segments = cleanPath.split(File.separator);
            depth = segments.length - (cleanPath.startsWith(File.separator) ? 1 : 0);
            depth = Math.max(0, depth);
        }
        return depth;
    }

    /**
     * Normalizes the URI path, strips a leading "/path" prefix and ensures a leading "/". Example:
     * "/path/docs/a.txt" gives "/docs/a.txt", and "/path" alone gives "/".
     */
    public static String parserPath(Uri queryUri) {
        String prefix = "path";
        String path = queryUri.getPath();
        path = collatePath(path);
        if (path.startsWith("/" + prefix)) {
            path = path.substring(prefix.length() + 1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * Prepending "/" and letting java.io.File normalize removes repeated and trailing slashes:
     * "a//b/" becomes "/a/b", and "" becomes "/".
     */
    public static String collatePath(String path) {
        if (path == null) {
            return null;
        }
        return new File("/" + path).getPath();
    }

    /**
     * Each unstable character becomes '_', and so does a space at either end or right after '/'.
     * At a '/', one space just before it is replaced by '_'. Example: "a /b " becomes "a_/b_".
     */
    public static String getStablePath(String path) {
        if (!isStable(path)) {
            final int length = path.length();
            final StringBuilder stablePath = new StringBuilder(length);
            for (int offset = 0; offset < length; offset++) {
                final char c = path.charAt(offset);
                if (!isStable(c)) {
                    stablePath.append('_');
                    continue;
                } else if (c == ' ') {
                    if (offset <= 0 || offset >= length - 1 || stablePath.charAt(stablePath.length() - 1) == '/') {
                        stablePath.append('_');
                        continue;
                    }
                } else if (c == '/') {
                    // After the first replacement the last character is '_', so this loop replaces
                    // one space at most.
                    while (stablePath.length() > 0 && stablePath.charAt(stablePath.length() - 1) == ' ') {
                        stablePath.deleteCharAt(stablePath.length() - 1);
                        stablePath.append('_');
                    }
                }
                stablePath.append(c);
            }
            path = stablePath.toString();
        }
        return path;
    }

    private static boolean isStable(char c) {
        switch (c) {
        // reserved characters
        case '<':
        case '>':
        case '*':
        case '\\':
        case '|':
        case ':':
        case '?':
        case '\"':
            return false;

            // control codes, DEL and surrogates
        default:
            // Besides the reserved characters above, control codes below 0x20, DEL and UTF-16
            // surrogate units are unstable, so each half of a supplementary character such as an
            // emoji counts as unstable.
            return (c >= 0x20 && c != 0x7F && (c < 0xD800 || c > 0xDFFF));
        }
    }

    /**
     * Null counts as stable. Besides unstable characters, a space at the first or last position or
     * next to '/' makes the path unstable.
     */
    public static boolean isStable(String path) {
        boolean isStable = true;
        if (path != null) {
            final int length = path.length();
            for (int offset = 0; offset < length; offset++) {
                final char c = path.charAt(offset);
                if (!isStable(c)) {
                    isStable = false;
                    break;
                } else if (c == ' ') {
                    if (offset <= 0 || offset >= length - 1 || (path.charAt(offset - 1)) == '/'
                            || (path.charAt(offset + 1)) == '/') {
                        isStable = false;
                        break;
                    }
                }
            }
        }
        return isStable;
    }

}
