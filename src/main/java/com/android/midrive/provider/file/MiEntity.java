/*
 * Models one row of the "entities" table, a file or folder entry, and keeps its derived columns
 * consistent with its name, path and size. A row comes either from a Cursor or from field values.
 * The static column sets tell the AbsData base class how each column is typed. The extension
 * column holds a "/a/b/" list: files get their own suffix, and folders collect filter extensions
 * through addExts and removeExts. The per-type columns from TypeDefine are set to 1 or 0 by
 * comparing a file's size with that type's size limit. BUILDER creates the table, a folder_id
 * index and a root folder row.
 */
package com.android.midrive.provider.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.AbsData;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.data.TypeDefine;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class MiEntity extends AbsData implements IFileDef {

    /**
     * TYPE_COUNT_COLUMNS and TYPE_SIZE_LIMIT are indexed by the same type index: column
     * TYPE_COUNT_COLUMNS[i] is judged against TYPE_SIZE_LIMIT[i].
     */
    protected static final TypeDefine TYPE_DEFINE = TypeDefine.getDefine();
    protected static final String[] TYPE_COUNT_COLUMNS = TYPE_DEFINE.getTypeNames();
    protected static final int[] TYPE_SIZE_LIMIT = TYPE_DEFINE.getTypeSizeLimit();

    /**
     * These sets are passed to every AbsData constructor to declare each column's value type;
     * COLUMNS_BOOL gets no entries here.
     */
    private final static HashSet<String> COLUMNS_INT = new HashSet<String>();
    private final static HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private final static HashSet<String> COLUMNS_STR = new HashSet<String>();
    private final static HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    static {
        COLUMNS_INT.add("_id");
        COLUMNS_INT.add("_count");
        COLUMNS_INT.add("folder_id");
        COLUMNS_STR.add("file_id");
        COLUMNS_STR.add("parent_id");
        COLUMNS_STR.add("name");
        COLUMNS_STR.add("sha1");
        COLUMNS_STR.add("rev");
        COLUMNS_INT.add("type");
        COLUMNS_INT.add("file_count");
        COLUMNS_LONG.add("size");
        COLUMNS_LONG.add("create_time");
        COLUMNS_LONG.add("modify_time");
        COLUMNS_STR.add("extension");
        COLUMNS_STR.add("label");
        COLUMNS_STR.add("thumb_url");
        // Every type-count column is read and written as an int, matching the "INTEGER DEFAULT 0"
        // columns that createTable adds for the same names.
        for (String conutCol : TYPE_COUNT_COLUMNS) {
            COLUMNS_INT.add(conutCol);
        }
    }

    private static Uri sContentUri = null;

    /**
     * Built on the first call from the provider's base URI plus "entity", then cached in
     * sContentUri.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(), "entity");
        }
        return sContentUri;
    }

    /**
     * Schema builder for the "entities" table; the order of the appended column definitions fixes
     * the column order of the table.
     */
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder("entities") {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append("file_id").append(" TEXT, ");
            sb.append("folder_id").append(" INTEGER NOT NULL, ");
            sb.append("parent_id").append(" TEXT, ").append("name").append(" TEXT NOT NULL, ");
            sb.append("type").append(" INTEGER NOT NULL DEFAULT 0, ");
            sb.append("size").append(" LONG, ");
            sb.append("create_time").append(" LONG, ");
            sb.append("modify_time").append(" LONG, ");
            sb.append("sha1").append(" TEXT, ");
            sb.append("rev").append(" TEXT, ");
            sb.append("extension").append(" TEXT DEFAULT '', ");
            sb.append("file_count").append(" INTEGER DEFAULT -1, ");
            sb.append("_count").append(" INTEGER DEFAULT -1, ");
            // One integer column per TypeDefine type name, default 0, placed between _count and
            // label.
            final String[] typeNames = TYPE_COUNT_COLUMNS;
            for (int i = 0; i < TYPE_COUNT_COLUMNS.length; i++) {
                sb.append(typeNames[i]).append(" INTEGER DEFAULT 0, ");
            }
            sb.append("label").append(" TEXT, ").append("thumb_url").append(" TEXT");
            SQLUtility.createTable(db, "entities", sb.toString());

            // Indexed on folder_id so that rows can be looked up by their containing folder.
            SQLUtility.createIndex(db, "entities", "indexByfolder", new StringBuilder(
                    "folder_id").toString());

            // root entry
            ContentValues values = new ContentValues();
            values.put("file_id", "0");
            values.put("parent_id", "");
            values.put("folder_id", 1);
            values.put("name", "");
            values.put("type", TYPE_FOLDER);
            db.insert("entities", null, values);
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs no SQL; returns true only when the old schema version is at most 1.
            return oldVersion <= 1;
        }

        @Override
        public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            return oldVersion <= 1;
        }
    };

    public MiEntity(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Builds a folder row. The type is set to TYPE_FOLDER before addExts runs, because addExts
     * changes nothing on rows that are not folders.
     */
    public MiEntity(int folderId, String name, String extentions) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setInt("folder_id", folderId);
        setString("name", name);
        setInt("type", TYPE_FOLDER);
        addExts(extentions);
    }

    public MiEntity(int folderId, String fileId, String parentId, String name, int type, String checkSum,
            long size, Long createTime, Long modifyTime, String rev, String thumbUrl) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);

        setInt("folder_id", folderId);
        setString("file_id", fileId);
        setString("parent_id", parentId);
        setString("name", name);

        // Any type value other than TYPE_FOLDER is stored as TYPE_FILE.
        setInt("type", type == TYPE_FOLDER ? TYPE_FOLDER : TYPE_FILE);
        setString("sha1", checkSum);
        setString("rev", rev);
        setString("thumb_url", thumbUrl);

        setLong("size", size);
        if (createTime != null) {
            setLong("create_time", createTime.longValue());
        }
        if (null != modifyTime) {
            setLong("modify_time", modifyTime.longValue());
        }

        // For files, extension gets "/ext/" and each type the suffix maps to is flagged. Example:
        // "Photo.JPG" with size 2048 gives "/jpg/", and each matched type gets 1 if 2048 >= its
        // limit, otherwise 0. Types not matched are not written here, unlike in update.
        if (type != TYPE_FOLDER) {
            final String extensions = getExt(name, true);
            setString("extension", extensions);

            final String suffix = getExt(name, false);
            final int[] typeIndexs = TYPE_DEFINE.getType(suffix);
            for (int typeIndex : typeIndexs) {
                if (size >= TYPE_SIZE_LIMIT[typeIndex]) {
                    setInt(TYPE_COUNT_COLUMNS[typeIndex], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[typeIndex], 0);
                }
            }
        }
    }

    @Override
    protected Uri getBaseUri() {
        return MiEntity.getContentUri();
    }

    @Override
    public ContentValues getAllValues(boolean isAll, boolean move2Commited) {
        // When isAll is false, file_id is dropped from the values, so such a write leaves the
        // stored file_id as it is.
        final ContentValues result = super.getAllValues(isAll, move2Commited);

        if (!isAll) {
            result.remove("file_id");
        }

        return result;
    }

    /**
     * Leaves out _id but, going to the base method, keeps file_id: copy inserts its new rows
     * with these values.
     */
    public ContentValues getAllValues(boolean move2Commited) {
        return super.getAllValues(false, move2Commited);
    }

    /**
     * Overwrites the row from a server record. sha1 and rev are replaced only when the record has
     * non-empty values; otherwise the old ones stay. Type flags are recomputed for every type
     * index, so a type that no longer matches the suffix is reset to 0.
     */
    void update(int folderId, MiDriveFile file) {
        // The name is the last non-empty path segment: "/docs/a.txt/" gives "a.txt".
        String name = parseName(file.path);

        setString("file_id", file.id);
        setString("parent_id", file.parentId);
        setInt("folder_id", folderId);
        setString("name", name);

        final int type = file.isFile() ? TYPE_FILE : TYPE_FOLDER;
        setInt("type", type);

        if (!TextUtils.isEmpty(file.sha1)) {
            setString("sha1", file.sha1);
        }

        setLong("size", file.size);
        setLong("create_time", file.createTime);
        setLong("modify_time", file.modifyTime);

        if (!TextUtils.isEmpty(file.revision)) {
            setString("rev", file.revision);
        }

        if (type != TYPE_FOLDER) {
            String extensions = getExt(file.path, true);
            setString("extension", extensions);

            String suffix = getExt(file.path, false);
            final int[] typeIndexs = TYPE_DEFINE.getType(suffix);
            // The matched indexes go into a set so the loop below can also clear the flags of
            // every type that did not match.
            final HashSet<Integer> indexs = new HashSet<Integer>();
            for (int typeIndex : typeIndexs) {
                indexs.add(typeIndex);
            }
            final int count = TYPE_DEFINE.getTypeCount();
            for (int index = 0; index < count; index++) {
                if (indexs.contains(index) && file.size >= TYPE_SIZE_LIMIT[index]) {
                    setInt(TYPE_COUNT_COLUMNS[index], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[index], 0);
                }
            }
        }
    }

    /**
     * Applies a rename or move. The path is collated, then the name and the parent's folder id are
     * taken from it. For files, the extension and type flags are recomputed from the new suffix
     * and the stored size. Folders only get the new name and folder_id.
     */
    void updatePath(ContentResolver cr, String path) {
        path = FileProvider.collatePath(path);

        String parent = new File(path).getParent();

        String name = parseName(path);

        setString("name", name);

        // The folder id comes from the MiFolder map's makeFolderId for the parent directory of the
        // collated path.
        final int newFolderId = MiFolder.getMap(cr).makeFolderId(parent);
        setInt("folder_id", newFolderId);

        final int type = getInt("type");
        if (type != TYPE_FOLDER) {
            String extensions = getExt(path, true);
            setString("extension", extensions);

            String suffix = getExt(path, false);
            final int[] typeIndexs = TYPE_DEFINE.getType(suffix);
            final HashSet<Integer> indexs = new HashSet<Integer>();
            for (int typeIndex : typeIndexs) {
                indexs.add(typeIndex);
            }
            final int count = TYPE_DEFINE.getTypeCount();
            final long size = getLong("size");
            for (int index = 0; index < count; index++) {
                if (indexs.contains(index) && size >= TYPE_SIZE_LIMIT[index]) {
                    setInt(TYPE_COUNT_COLUMNS[index], 1);
                } else {
                    setInt(TYPE_COUNT_COLUMNS[index], 0);
                }
            }
        }
    }

    public void updateIds(String fileId, String parentId) {
        setString("file_id", fileId);
        setString("parent_id", parentId);
    }

    /**
     * Only for folders and a non-empty filter: commas become "/", and the filter items are removed
     * from the stored list. Example: "/jpg/png/" minus "png,gif" leaves "/jpg/". Type count
     * columns are left unchanged.
     */
    public void removeExts(String filterExt) {
        final int type = getInt("type");
        if (type == TYPE_FOLDER && !TextUtils.isEmpty(filterExt)) {
            String extensions = getString("extension");
            if (extensions == null) {
                extensions = "";
            }
            if (filterExt == null) {
                filterExt = "";
            }
            filterExt = filterExt.replaceAll(",", "/");

            final String[] origList = TextUtils.split(extensions, "/");
            final String[] fileList = TextUtils.split(filterExt, "/");

            final HashSet<String> set = new HashSet<String>();
            set.addAll(Arrays.asList(origList));
            set.removeAll(Arrays.asList(fileList));

            setString("extension", getExts(set));
        }
    }

    /**
     * Resets to 0 every column index that TYPE_DEFINE.getTypes returns for filterType. An index
     * outside 0..typeCount-1 is ignored.
     */
    public void removeType(int filterType) {
        if (filterType >= 0 && filterType < TYPE_DEFINE.getTypeCount()) {

            final int[] indexs = TYPE_DEFINE.getTypes(filterType);
            for (int index : indexs) {
                setInt(TYPE_COUNT_COLUMNS[index], 0);
            }
        }
    }

    /**
     * fileCount is written to "_count" and requestCount to "file_count"; the extension string is
     * stored as given.
     */
    public void setSummaryInfo(int fileCount, String extensions, int requestCount) {
        setInt("_count", fileCount);
        setString("extension", extensions);
        setInt("file_count", requestCount);
    }

    /**
     * Copies params[i] into TYPE_COUNT_COLUMNS[i], only for folders and only when params has
     * exactly one entry per type; in any other case nothing changes.
     */
    public void setTypedParams(int[] params) {
        final int typeCount = TYPE_DEFINE.getTypeCount();
        final int type = getInt("type");
        if (type == TYPE_FOLDER && params != null && params.length == typeCount) {
            for (int index = 0; index < typeCount; index++) {
                setInt(TYPE_COUNT_COLUMNS[index], params[index]);
            }
        }
    }

    /**
     * True for an empty filter; otherwise true when some filter item is already stored. This is
     * found by sizes: a union smaller than the two counts added means overlap. Example: stored
     * "/jpg/png/", filter "png" gives 2 + 1 > 2, so true.
     */
    public boolean hasSameExt(String filterExt) {
        if (!TextUtils.isEmpty(filterExt)) {

            String extensions = getString("extension");
            if (extensions == null) {
                extensions = "";
            }
            filterExt = filterExt.replaceAll(",", "/");

            final String[] origList = TextUtils.split(extensions, "/");
            final String[] fileList = TextUtils.split(filterExt, "/");

            final HashSet<String> set = new HashSet<String>();
            set.addAll(Arrays.asList(origList));
            // Splitting "/jpg/png/" on "/" yields empty strings for the leading and trailing
            // slashes; they must not count as stored items.
            set.remove("");
            int origSize = set.size();

            set.addAll(Arrays.asList(fileList));
            return fileList.length + origSize > set.size();
        }
        return true;
    }

    /**
     * Only for folders and a non-empty filter: merges the items into the stored list, which
     * getExts lowercases. Then each type the new list maps to gets -2 if its count is below 1, not
     * already -2, and its size limit is 0 or less.
     */
    public void addExts(String addedExt) {
        final int type = getInt("type");
        if (type == TYPE_FOLDER && !TextUtils.isEmpty(addedExt)) {
            String extensions = getString("extension");
            if (extensions == null) {
                extensions = "";
            }

            addedExt = addedExt.replaceAll(",", "/");

            final String[] origList = TextUtils.split(extensions, "/");
            final String[] fileList = TextUtils.split(addedExt, "/");

            final HashSet<String> set = new HashSet<String>();
            set.addAll(Arrays.asList(origList));
            set.addAll(Arrays.asList(fileList));

            extensions = getExts(set);
            setString("extension", extensions);
            final int[] indexs = TYPE_DEFINE.getTypes(extensions);
            if (indexs != null) {
                for (int index : indexs) {
                    int origCount = getInt(TYPE_COUNT_COLUMNS[index]);
                    if (origCount < 1 && origCount != -2
                            && TYPE_SIZE_LIMIT[index] <= 0) {
                        setInt(TYPE_COUNT_COLUMNS[index], -2);
                    }
                }
            }
        }
    }

    /**
     * Mutates the set by removing "". It returns "" for a null or empty set, and null when "" was
     * the only entry. Otherwise each entry loses its slashes and is lowercased, giving e.g.
     * "/jpg/png/" in HashSet iteration order.
     */
    public static String getExts(HashSet<String> set) {
        String extensions = "";
        if (set != null && set.size() > 0) {
            set.remove("");
            extensions = null;
            if (set.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("/");
                for (String ext : set) {
                    sb.append(ext.replaceAll("/", "").toLowerCase()).append("/");
                }
                extensions = sb.toString();
            }
        }
        return extensions;
    }

    /**
     * Trailing slashes are trimmed, then the text after the last dot of the last segment is taken
     * and lowercased. Example: "/a/B.Tar.GZ/" gives "gz", or "/gz/" with format. "archive." and
     * null give "".
     */
    public static String getExt(String path, boolean format) {
        if (path == null) {
            path = "/";
        }
        int lastSlash = path.length();
        while (lastSlash > 0 && path.charAt(lastSlash - 1) == '/') {
            lastSlash--;
        }
        path = path.substring(0, lastSlash);

        int index = path.lastIndexOf('/');
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        String ext = "";
        index = path.lastIndexOf('.');
        if (index >= 0) {
            ext = path.substring(index + 1);
        }

        if (TextUtils.isEmpty(ext)) {
            return "";
        }
        if (format) {
            return String.format("/%s/", ext).toLowerCase();
        } else {
            return ext.toLowerCase();
        }
    }

    /**
     * A null path is treated as "/", and a path with no non-empty segment, such as "/", yields "".
     */
    public static String parseName(String path) {
        String data = path == null ? "/" : path;
        String[] names = data.split("/");
        String name = null;
        for (int i = names.length - 1; i >= 0; i--) {
            if (!TextUtils.isEmpty(names[i])) {
                name = names[i];
                break;
            }
        }
        if (name == null) {
            name = "";
        }

        return name;
    }
}
