package com.android.midrive.provider.file;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.data.TypeDefine;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileReq implements IFileDef
{
    private static final String LOG_TAG = "FileReq";

    // 文件类型
    public enum FileType 
    {
        ALL, // 所有
        FILE, // 文件
        FOLDER; // 文件夹
        
        /**
         * Case-insensitive parse: null input, or text naming no constant, gives ALL instead of an
         * exception.
         */
        public static FileType value(String v) {
            FileType result;
            if(v == null) result = ALL;
            else {
                try {
                    result = FileType.valueOf(v.toUpperCase());
                }catch(Exception e) {
                    result = ALL;
                }
            }
            return result;
        }
    }
    
    public enum ActionRule 
    {
        NOT_DO, // 不执行
        AUTO,   // 自动判断是否执行
        FORCE;  // 必须执行
        
        /**
         * Same parsing as FileType.value, but the fallback for null or unknown text is AUTO.
         */
        public static ActionRule value(String v) {
            ActionRule result;
            if(v == null) result = ActionRule.AUTO;
            else {
                try {
                    result = ActionRule.valueOf(v.toUpperCase());
                }catch(Exception e) {
                    result = ActionRule.AUTO;
                }
            }
            return result;
        }
    }
    
    public static final int TASK_START = 0;
    public static final int TASK_END = 1;
    public static final int TASK_PARTIAL_COMPLETED = 2;

    /**
     * These levels select the default projection in computeProjection when the caller passes none;
     * the constructor clamps parsed values into this 0 to 2 range.
     */
    public static final int QUERY_LEVEL_LIMIT = 0;
    public static final int QUERY_LEVEL_NORMAL = 1;
    public static final int QUERY_LEVEL_FULL = 2;
    
    private static final TypeDefine TYPE_DEFINE = TypeDefine.getDefine();
    
    /**
     * Request for the root path with depth 0 to 1, built by the private constructor; its uri is
     * generated from the same field values.
     */
    static final FileReq DEFAULT;

    public static final String PARAM_DEPTH_FROM = "depth_from";

    public static final String PARAM_DEPTH_TO = "depth_to";

    public static final String PARAM_TYPE = "type";

    public static final String PARAM_FILTER_EXT = "filter_ext";

    public static final String PARAM_FILTER_TYPE = "filter_type";

    public static final String PARAM_FILTER_SIZE = "filter_size";
    
    public static final String PARAM_FILE_ID = "file_id";

    public static final String PARAM_PART_SELECTION = "part_selection";

    public static final String PARAM_QUERY_LEVEL = "ql";

    public static final String PARAM_NOTIFY_BY_URI = "notifyByUri";

    public static final String PARAM_REFRESH = "refresh";

    public static final String PARAM_NOTIFY = "notify";

    public static final String PARAM_FILEOPER = "file_oper";
    
    public static final String PARAM_LIMIT = "limit";
    
    public static final int PART_SELF = 1;
    
    public static final int PART_ALL = 2;
    
    public final Uri uri;
    
    public final int depth;
    
    public final int depthFrom;
    
    /**
     * Left non-final, unlike the other parsed fields; computeQueryByPath and getNotifyUri read its
     * current value.
     */
    public int depthTo;
    
    public final String path;
    
    public final FileType type;
    
    public final int filterType;
    
    public final String filterExt;
    
    public final int filterSize;
    
    public final int partSelection;

    public final int queryLevel;

    public final ActionRule notifyByUri;

    public final ActionRule refresh;
    
    public final boolean notify;
    
    public final boolean fileOper;
    
    public final int limit;
    
    /**
     * Query state filled by computeQuery; null until it runs, and getSelection and
     * getSelectionArgs return those nulls.
     */
    private String[] mProjection;
    
    private String mSelection;
    
    private String[] mSelectionArgs;
    
    static {
        DEFAULT = new FileReq();
    }
    
    private FileReq() {
        path = "/";
        depth = MiFile.getDepth(path);
        depthFrom = 0;
        depthTo = 1;
        type = FileType.ALL;
        filterType = -1;
        filterExt = null;
        filterSize = -1;
        queryLevel = QUERY_LEVEL_NORMAL;
        notifyByUri = ActionRule.AUTO;
        refresh = ActionRule.AUTO;
        notify = false;
        fileOper = false;
        limit = -1;
        partSelection = PART_ALL;
        // Same values as the fields above, so DEFAULT.uri parses back into an equal request.
        uri = generateUri(path, depthFrom, depthTo, type, partSelection, filterType, filterExt, filterSize, queryLevel, notifyByUri, refresh, notify, fileOper, limit, null);
    }
    
    /**
     * Parameters absent from the URI take the defaults given here; partSelection defaults to
     * PART_SELF, while DEFAULT uses PART_ALL.
     */
    public FileReq(Uri uri) {
        this.uri = uri;
        // parser path
        path = parserPath(uri);
        depth = MiFile.getDepth(path);
        
        // depthFrom
        depthFrom = Math.max(0, getIntQueryParameter(uri, PARAM_DEPTH_FROM , 0));
        // depthTo
        depthTo = Math.max(depthFrom, getIntQueryParameter(uri, PARAM_DEPTH_TO , 0));
        // type
        String typeStr = uri.getQueryParameter(PARAM_TYPE);
        // Unlike FileType.value, this uses valueOf directly, so only a null parameter falls back
        // to ALL.
        type = typeStr == null ? FileType.ALL : FileType.valueOf(typeStr.toUpperCase());
        // filterType
        int filterType = getIntQueryParameter(uri, PARAM_FILTER_TYPE , -1);
        // getIntQueryParameter never returns a negative parsed value, so only indexes past the
        // type table need resetting to -1 (no type filter).
        if(filterType >= TYPE_DEFINE.getTypeCount()) {
            filterType = -1;
        }
        this.filterType = filterType;
        // filterExt
        filterExt = uri.getQueryParameter(PARAM_FILTER_EXT);
        // filterSize
        filterSize = getIntQueryParameter(uri, PARAM_FILTER_SIZE , -1);
        
        // queryLevel
        queryLevel = Math.max(QUERY_LEVEL_LIMIT, Math.min(QUERY_LEVEL_FULL, getIntQueryParameter(uri, PARAM_QUERY_LEVEL , QUERY_LEVEL_NORMAL)));
        // notifyByUri
        notifyByUri = ActionRule.value(uri.getQueryParameter(PARAM_NOTIFY_BY_URI));
        
        // refresh
        refresh = ActionRule.value(uri.getQueryParameter(PARAM_REFRESH));
        
        // notify
        notify = "1".equals(uri.getQueryParameter(PARAM_NOTIFY));
        
        // fileOper
        fileOper = "1".equals(uri.getQueryParameter(PARAM_FILEOPER));
        
        // limit
        limit = getIntQueryParameter(uri, PARAM_LIMIT, -1);
        
        // partSelection
        partSelection = Math.max(PART_SELF, Math.min(PART_ALL, getIntQueryParameter(uri, PARAM_PART_SELECTION, PART_SELF)));
    }
    
    /**
     * Unions filterExt with the extensions of filterType, lower-cased and deduplicated through a
     * HashSet, so output order is not kept. Example: filterExt "JPG,png" and type extensions
     * "jpg,gif" give the set {jpg, png, gif} joined with commas. Returns null when neither filter
     * is set or nothing remains to join.
     */
    public String getMergedFilterExt() {
        String result = null;
        if(filterType >= 0 || !TextUtils.isEmpty(filterExt)) {
            String mergedExt = filterExt;
            Set<String> allExts = new HashSet<String>();
            if(filterType >= 0) { // 处理扩展名
                // append the extensions of the filter type.
                String typeExts = TYPE_DEFINE.getExts(filterType);
                if(!TextUtils.isEmpty(typeExts)) {
                    if(mergedExt == null) {
                        mergedExt = typeExts;
                    }else {
                        mergedExt += "," + typeExts;
                    }
                }
            }
            if(!TextUtils.isEmpty(mergedExt)) {
                String[] exts = mergedExt.toLowerCase().split(",");
                allExts.addAll(Arrays.asList(exts));
            }
            
            // generate exts to result string.
            StringBuilder buffer = new StringBuilder();
            for(String ext : allExts) {
                buffer.append(ext).append(',');
            }
            // Drops the trailing comma appended after the last extension.
            if(buffer.length() > 0) {
                result = buffer.substring(0, buffer.length() - 1);
            }
        }
        return result;
    }
    
    /**
     * Order matters: the path step runs last, so its clause goes in front of the filter clause,
     * which already sits in front of the caller's selection; arguments are merged in that same
     * order.
     */
    public void computeQuery(ContentResolver resolver, String[] projection, String selection, String[] selectionArgs, boolean deleteMode) {
        computeProjection(projection);
        
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        
        computeQueryByFilters();
        
        computeQueryByPath(resolver, deleteMode);
    }
    
    /**
     * Placeholder arguments are added to the list in the order their clauses are and-ed in, so
     * each value binds to its own placeholder.
     */
    private void computeQueryByFilters() {
        String definedSelection = null;
        List<String> defineSelectionArgs = new ArrayList<String>();

        // ALL adds no type test; FILE and FOLDER bind TYPE_FILE or TYPE_FOLDER against the type
        // column.
        if(type == FileType.FILE || type == FileType.FOLDER) {
            definedSelection = SQLUtility.and(SQLUtility.getSelection("type"), definedSelection);
            defineSelectionArgs.add(0, String.valueOf(type == FileType.FOLDER ? TYPE_FOLDER : TYPE_FILE));
        }
        
        // The column named after the filter type is tested twice, once with >0 and once through
        // getSelection with -2, which is why exactly two arguments are added.
        if(filterType >= 0) {
            String typeName = TYPE_DEFINE.getTypeNames()[filterType];
            String typeSelection = SQLUtility.or(SQLUtility.getSelectionWithTemplate("%s>?", typeName), SQLUtility.getSelection(typeName));
            definedSelection = SQLUtility.and(definedSelection, typeSelection);
            defineSelectionArgs.add(String.valueOf(0));
            defineSelectionArgs.add(String.valueOf(-2));
        }
        
        // A size filter is meaningless for folder-only requests. Example: filterSize 1024 with
        // type ALL adds args "1024" then TYPE_FOLDER, so folders pass whatever their size; with
        // type FILE only "1024" is added.
        if(filterSize > 0 && type != FileType.FOLDER) {
            String sizeSelection = SQLUtility.getSelectionWithTemplate("%s>=?", "size");
            defineSelectionArgs.add(String.valueOf(filterSize));
            
            if(type != FileType.FILE) {
                sizeSelection = SQLUtility.or(sizeSelection, SQLUtility.getSelection("type"));
                defineSelectionArgs.add(String.valueOf(TYPE_FOLDER));
            }
            
            definedSelection = SQLUtility.and(definedSelection, sizeSelection);
        }
        
        // Uses the raw filterExt, not getMergedFilterExt; filterType is already handled through
        // its own column above. Each extension becomes an inline LIKE pattern matching "/ext/"
        // anywhere in the extension column, so no arguments are added here.
        if(!TextUtils.isEmpty(filterExt)) {
            String[] exts = filterExt.split(",");
            String extSelection = null;
            for(String ext : exts) {
                // quotes are doubled so the extension stays inside the SQL literal
                extSelection = SQLUtility.or(extSelection , SQLUtility.getSelectionWithTemplate("%s LIKE '%s'", "extension", "%/" + ext.replace("'", "''") + "/%"));
            }
            definedSelection = SQLUtility.and(definedSelection, extSelection);
        }
        
        String[] filterArgs = new String[defineSelectionArgs.size()];
        filterArgs = defineSelectionArgs.toArray(filterArgs);
        // Filter clause goes first and its args precede the caller's, keeping placeholders and
        // values aligned.
        mSelection = SQLUtility.and(definedSelection, mSelection);
        mSelectionArgs = SQLUtility.mergeSelectionArg(filterArgs, mSelectionArgs);
    }
    
    /**
     * Limits rows to the requested path and depth window through folder ids from the folder map.
     * Clauses that list ids inline with IN carry no arguments; only the parent-id and name test
     * binds values.
     */
    private void computeQueryByPath(ContentResolver resolver, boolean deleteMode) {
        MiFolder.FolderMap map = MiFolder.getMap(resolver);
        String definedSelection = null;
        String[] definedSelectionArgs = null;
        // Delete requests reach every level below the path, whatever depthTo was asked for.
        int maxDepthTo = deleteMode ? MAX_DEPTH : depthTo;
        if(!isSelectAll(path, depthFrom, maxDepthTo, partSelection)) {
            File file = new File(path);
            String rootPath = file.getParent();
            // 需要的目录id
            Integer[] rootFolders;
            if(maxDepthTo <= 0) {
                rootFolders = new Integer[0];
            }else {
                // Folder ids from the path's own level (0) down to maxDepthTo - 1, since files in
                // those folders lie at depth 1 to maxDepthTo. Example: path /a with depth 1 to 1
                // gives getFolderIds(path, 0, 0), the folder /a itself, so its direct children are
                // selected.
                rootFolders = map.getFolderIds(path, Math.max(depthFrom - 1, 0), maxDepthTo - 1, null, null);
            }
            // 父目录id
            Integer[] folders = map.getFolderIds(rootPath, 0, 0, null, null);
            // && binds tighter than ||: no parent folder, or an empty folder list while a positive
            // depth range is asked for, both give an _id test against -1.
            if(folders.length <= 0 || rootFolders.length <= 0 && depthFrom > 0 && maxDepthTo > 0) {
                // has no root folder id, so nothing to return.
                definedSelection = SQLUtility.getSelection("_id");
                definedSelectionArgs = new String[]{String.valueOf(-1)};
            }else {
                // Depth window 0 to 0 means the request is for the entry at the path and nothing
                // below it.
                if(depthFrom == 0 && maxDepthTo == 0) {
                    // only select the file itself in its parent folder.
                    definedSelection = SQLUtility.and(SQLUtility.getSelection("folder_id")
                        , SQLUtility.getSelection("name"));
                    definedSelectionArgs = new String[]{String.valueOf(folders[0]), file.getName()};
                }else if(depthFrom != 0) {
                    StringBuilder folderIds = new StringBuilder();
                    for(Integer id : rootFolders) {
                        folderIds.append(id).append(", ");
                    }
                    definedSelection = SQLUtility.getSelectionWithTemplate("%s IN ( %s )", "folder_id", folderIds.substring(0, folderIds.length() - 2));
                }else {
                    // select the files in the sub folders and the file itself.
                    if(rootFolders.length <= 0) {
                        definedSelection = SQLUtility.and(SQLUtility.getSelection("folder_id")
                            , SQLUtility.getSelection("name"));
                        definedSelectionArgs = new String[]{String.valueOf(folders[0]), file.getName()};
                    }else {
                        StringBuilder folderIds = new StringBuilder();
                        for(Integer id : rootFolders) {
                            folderIds.append(id).append(", ");
                        }
                        String folderSelection = SQLUtility.getSelectionWithTemplate("%s IN ( %s )", "folder_id", folderIds.substring(0, folderIds.length() - 2));
                        
                        String fileSelection = SQLUtility.and(SQLUtility.getSelection("folder_id")
                            , SQLUtility.getSelection("name"));
                        String[] fileSelectionArgs = new String[]{String.valueOf(folders[0]), file.getName()};
                        definedSelection = SQLUtility.or(folderSelection, fileSelection);
                        // The IN list is inline, so only the two values for the parent-id and name
                        // test are bound, in that order.
                        definedSelectionArgs = fileSelectionArgs;
                    }
                }
            }
        }
        mSelection = SQLUtility.and(definedSelection, mSelection);
        mSelectionArgs = SQLUtility.mergeSelectionArg(definedSelectionArgs, mSelectionArgs);
    }
    
    /**
     * True only for the root (or empty) path read from depth 0 down to MAX_DEPTH, where no path
     * clause is needed; partSelection does not take part in the test.
     */
    private static boolean isSelectAll(String filePath, int fromDepth, int toDepth, int partSelection) {
        return (fromDepth == 0 && toDepth >= MAX_DEPTH 
            && (TextUtils.isEmpty(filePath) || TextUtils.equals(filePath, "/")));
    }
    
    /**
     * A caller projection is mapped through MiFile.transformProjection; otherwise queryLevel picks
     * one of the predefined projections.
     */
    private void computeProjection(String[] projection) {
        if(projection != null) {
            mProjection = MiFile.transformProjection(projection);
        }else {
            switch(queryLevel) {
            case QUERY_LEVEL_LIMIT:
                mProjection = MiFile.PROJECTION_LIMIT;
                break;
            case QUERY_LEVEL_NORMAL:
                mProjection = MiFile.PROJECTION_NORMAL;
                break;
            case QUERY_LEVEL_FULL:
                mProjection = MiFile.PROJECTION_FULL;
                break;
            default:
                // 默认Normal
                mProjection = MiFile.PROJECTION_NORMAL;
            }
        }
    }
    
    /**
     * Example: depth 0 to 0 on /a/b.txt gives the vfile URI plus the id of folder /a, plus the
     * first row's _id when the cursor has one; depth 1 to 1 on /a gives the vfile URI plus the id
     * of /a from makeFolderId. Any other range, or an unknown parent folder, leaves the bare vfile
     * URI.
     */
    public Uri getNotifyUri(ContentResolver resolver, Cursor cursor) {
        MiFolder.FolderMap map = MiFolder.getMap(resolver);
        Uri result = MiFile.getVFileUri();
        // Depths are never negative after parsing, so the OR is zero only when both are zero.
        if((depthFrom | depthTo) == 0) {
            File parentFile = new File(path);
            String parentPath = parentFile.getParent();
            Integer folderId = map.getFolderId(parentPath);
            if(folderId != null) {
                result = ContentUris.withAppendedId(result, folderId);
                int columnIndex = cursor == null ? -1 : cursor.getColumnIndex("_id");
                // moveToFirst moves the caller's cursor to its first row as a side effect.
                if(columnIndex >= 0 && cursor != null && cursor.moveToFirst()) {
                    result = ContentUris.withAppendedId(result, cursor.getInt(columnIndex));
                }
            }
        }else if(depthFrom == 1 && depthTo == 1) {
            int folderId = map.makeFolderId(path);
            result = ContentUris.withAppendedId(result, folderId);
        }
        return result;
    }
    
    public String[] getProjection() {
        // Falls back to the limited projection when computeQuery has not run.
        return mProjection == null ? MiFile.PROJECTION_LIMIT : mProjection;
    }
    
    public String getSelection() {
        return mSelection;
    }
    
    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }
    
    public String getLimit() {
        // Zero, negative and absent limits all mean no limit, returned as null.
        return limit < 1 ? null : String.valueOf(limit);
    }
    
    /**
     * Example: a URI path "/path/a/b" is collated, loses its leading "/path" and becomes "/a/b"; a
     * result without a leading slash gets one.
     */
    public static String parserPath(Uri uri) {
        String path = uri.getPath();
        path = MiFile.collatePath(path);
        if(path.startsWith("/path")) {
            path = path.substring("path".length() + 1);// drop '/path'
        }
        if(!path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    private static int getIntQueryParameter(Uri uri, String key,
            int defaultInt) {
        String stringParam = uri.getQueryParameter(key);
        // isDigitsOnly rejects signs, so "-1" returns the default rather than -1; the catch below
        // covers digit strings too large for an int.
        if (TextUtils.isEmpty(stringParam) || !TextUtils.isDigitsOnly(stringParam))
            return defaultInt;
        try
        {
            defaultInt = Integer.parseInt(stringParam);
        }
        catch (NumberFormatException e)
        {
        //  We failed to parse the int in the query; we'll return the default.
            Log.w(LOG_TAG, "The value of "+ key + " is not a int number. Uri="+uri, e);
        }
        return defaultInt;
    }
    
    public static Uri generateUri(String path) {
        String collatedPath = MiFile.collatePath(path);
        // Encodes the collated path while keeping '/' unescaped, so each directory stays its own
        // URI segment.
        return Uri.withAppendedPath(MiFile.getPathUri(), Uri.encode(collatedPath, "/"));
    }
    
    /**
     * Passes filterSize and queryLevel as -1, so neither key is written and parsing applies its
     * defaults (no size filter, normal level).
     */
    static Uri generateUri(String path, int depthFrom, int depthTo, 
            FileType type, int partSelection, int filterType, String filterExt, ActionRule refresh, boolean notify, boolean fileOper) {
        return generateUri(path, depthFrom, depthTo, type, partSelection, filterType, filterExt, -1, -1, null, refresh, notify, fileOper, -1, null);
    }
    
    public static Uri generateUri(String path, int depthFrom, int depthTo, 
            FileType type, int filterType, String filterExt, ActionRule refresh, boolean notify, boolean fileOper) {
    	// Delegates with no limit and no extra parameters, which in turn selects PART_SELF.
    	return generateUri(path, depthFrom, depthTo, type, filterType, filterExt, refresh, notify, fileOper, -1, null);
    }
    
    public static Uri generateUri(String path, int depthFrom, int depthTo, 
            FileType type, int filterType, String filterExt, ActionRule refresh, boolean notify, boolean fileOper, int limit, ContentValues extraParams) {
        return generateUri(path, depthFrom, depthTo, type, PART_SELF, filterType, filterExt, -1, -1, null
            , refresh, notify, fileOper, limit, extraParams);
    }

    /**
     * Same as the overload above except that it asks for PART_ALL and writes the normal query
     * level explicitly.
     */
    public static Uri generateAllUri(String path, int depthFrom, int depthTo, 
            FileType type, int filterType, String filterExt, ActionRule refresh, boolean notify, boolean fileOper) {
        return generateUri(path, depthFrom, depthTo, type, PART_ALL, filterType, filterExt, -1, QUERY_LEVEL_NORMAL, null
            , refresh, notify, fileOper, -1, null);
    }
    
    /**
     * Builds a full-level URI with no filters, refresh set to NOT_DO, and notify and fileOper off.
     */
    public static Uri generateUri(String path, int depthFrom, int depthTo, FileType type, int partSelection, ActionRule notifyByUri) {
        return generateUri(path, depthFrom, depthTo, type, partSelection, -1, null
        		, -1, QUERY_LEVEL_FULL, notifyByUri, ActionRule.NOT_DO, false, false, -1, null);
    }
    
    public static Uri generateUri(String path, int depthFrom, int depthTo, FileType type, int partSelection, ActionRule notifyByUri, boolean fileOper) {
        return generateUri(path, depthFrom, depthTo, type, partSelection, -1, null
                , -1, QUERY_LEVEL_FULL, notifyByUri, ActionRule.NOT_DO, false, fileOper, -1, null);
    }

    /**
     * Negative or out-of-range values are left out, so parsing falls back to its own defaults for
     * those keys.
     */
    public static Uri generateUri(String path, int depthFrom, int depthTo, 
            FileType type, int partSelection, int filterType, String filterExt, int filterSize, int queryLevel, 
            ActionRule notifyByUri, ActionRule refresh, boolean notify, boolean fileOper
            , int limit, ContentValues extraParams) {
        Uri uri = generateUri(path);
        Uri.Builder builder = uri.buildUpon();
        if(depthFrom >= 0) builder.appendQueryParameter(PARAM_DEPTH_FROM, String.valueOf(depthFrom));
        // Writes the same max(depthFrom, depthTo) clamp the constructor applies, so the URI
        // already holds the value it will parse to.
        if(depthTo >= 0) builder.appendQueryParameter(PARAM_DEPTH_TO, String.valueOf(Math.max(depthFrom, depthTo)));
        if(type != null) builder.appendQueryParameter(PARAM_TYPE, type.toString());
        if(partSelection >= PART_SELF && partSelection <= PART_ALL) builder.appendQueryParameter(PARAM_PART_SELECTION, String.valueOf(partSelection));
        // if set file extend filter, so ignore type filter.
        if(!TextUtils.isEmpty(filterExt)) builder.appendQueryParameter(PARAM_FILTER_EXT, filterExt.toLowerCase());
        else if(filterType >= 0) builder.appendQueryParameter(PARAM_FILTER_TYPE, String.valueOf(filterType));
        if(filterSize > 0) builder.appendQueryParameter(PARAM_FILTER_SIZE, String.valueOf(filterSize));
        if(queryLevel >= QUERY_LEVEL_LIMIT && queryLevel <= QUERY_LEVEL_FULL) builder.appendQueryParameter(PARAM_QUERY_LEVEL, String.valueOf(queryLevel));
        if(notifyByUri != null) builder.appendQueryParameter(PARAM_NOTIFY_BY_URI, notifyByUri.toString());
        if(refresh != null) builder.appendQueryParameter(PARAM_REFRESH, refresh.toString());
        // Flags are written only when true, as "1", which is the only value the constructor treats
        // as true.
        if(notify) builder.appendQueryParameter(PARAM_NOTIFY, String.valueOf(notify ? 1 : 0));
        if(fileOper) builder.appendQueryParameter(PARAM_FILEOPER, String.valueOf(fileOper ? 1 : 0));
        if(limit > 0) builder.appendQueryParameter(PARAM_LIMIT, String.valueOf(limit));
        // Extra values are appended after the known keys as their String.valueOf text; a key that
        // repeats a known one is added a second time rather than replacing it.
        if(extraParams != null && extraParams.size() > 0) {
            Set<Map.Entry<String, Object>> values = extraParams.valueSet();
            for(Map.Entry<String, Object> entry : values) {
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build();
    }
    
    /**
     * Valid means the authority is this provider's and the first path segment is "path"; the &&
     * short-circuit keeps get(0) from running on a null or empty segment list.
     */
    public static boolean isValid(Uri uri) {
    	boolean valid = false;
    	if (uri != null) {
			valid = TextUtils.equals(uri.getAuthority(), MiDriveProvider.getAuthority());
			List<String> paths = uri.getPathSegments();
			valid &= (paths != null && !paths.isEmpty());
			valid = valid && TextUtils.equals(paths.get(0), "path");
		}
    	return valid;
    }

}
