/*
 * Keeps the folder table, which gives each normalized folder path an integer id, and a
 * process-wide FolderMap that mirrors it in memory. getMap loads the map once from the provider.
 * After that it answers path-to-id, id-to-path and parent-to-children lookups, including subtree
 * queries limited by depth and filtered by include and exclude subtrees. addToDB, removeFromDB and
 * makeFolderId write only through the ContentResolver and never change the map's entries, so the
 * map changes only through its add, remove, update, addAll and restart methods. Every path that
 * enters or queries the map first goes through collatePath with isFolder false, so stored paths
 * and lookups share that one form.
 */
package com.android.midrive.provider.file;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.AbsData;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class MiFolder extends AbsData implements IFileDef {
    public static final String ID = "fid";
    private static final String LOG_TAG = "MiFolder";

    /**
     * Column sets handed to the AbsData constructor: fid is listed as an integer column and parent
     * as a string column, and the long and boolean sets stay empty.
     */
    private static final HashSet<String> COLUMNS_INT;
    private static final HashSet<String> COLUMNS_STR;

    static {
        COLUMNS_INT = new HashSet<String>();
        COLUMNS_INT.add(ID);

        COLUMNS_STR = new HashSet<String>();
        COLUMNS_STR.add("parent");
    }
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    private static Uri sContentUri = null;
    /**
     * Single shared FolderMap, created lazily by getMap under the class lock.
     */
    private static FolderMap sMap = null;
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder("folders") {

        @Override
        public void createTable(final Context c, final SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            // parent holds the collated folder path; UNIQUE lets each non-null path have only one
            // row and one fid.
            sb.append("parent").append(" TEXT UNIQUE");
            SQLUtility.createTable(db, "folders", sb.toString());
            // Seeds two rows, one with a NULL path and one with the empty path, which is what
            // collatePath makes of "/" when isFolder is false, so the root has an id from the
            // start.
            ContentValues values = new ContentValues();
            values.putNull("parent");
            db.insert("folders", null, values);
            values.clear();
            values.put("parent", "");
            db.insert("folders", null, values);
        }

        @Override
        public boolean updateTable(final SQLiteDatabase db,
                final int oldVersion, final int newVersion) {
            // True only when the target version is at most 1, e.g. 1 gives true and 2 gives false.
            return newVersion <= 1;
        }

        @Override
        public boolean downgradeTable(final SQLiteDatabase db,
                final int oldVersion, final int newVersion) {
            // True only when the starting version is at most 1.
            return oldVersion <= 1;
        }

    };
    public static final long CORE_SIZE = 3L;

    public MiFolder(Cursor c) {
        super(c, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(),
                    "folder");
        }
        return sContentUri;
    }

    /**
     * Synchronized on the class so only one FolderMap is ever built; it keeps the resolver of the
     * first caller for all later queries and inserts.
     */
    public static synchronized FolderMap getMap(ContentResolver resolver) {
        if (sMap == null) {
            sMap = FolderMap.init(resolver);
        }
        return sMap;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    public static void addToDB(ContentResolver resolver,
            Collection<String> folders) {
        // Each path is checked only against the map, not against earlier entries of the same
        // collection, and is stored in its collated non-folder form.
        FolderMap map = MiFolder.getMap(resolver);
        ArrayList<ContentValues> array = new ArrayList<ContentValues>();
        for (String folder : folders) {
            if (!map.contain(folder)) {
                ContentValues value = new ContentValues();
                value.put("parent", collatePath(folder, false));
                array.add(value);
            }
        }
        // bulkInsert is skipped when every folder was already known.
        if (!array.isEmpty()) {
            ContentValues[] values = array.toArray(new ContentValues[array
                    .size()]);
            resolver.bulkInsert(getContentUri(), values);
        }
    }

    public static void removeFromDB(ContentResolver resolver,
            Collection<String> folders) {
        FolderMap map = MiFolder.getMap(resolver);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (String folder : folders) {
            // Folders with no id in the map produce no delete operation.
            Integer fid = map.getFolderId(folder);
            if (fid != null) {
                ops.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(getContentUri(), fid)).build());
            }
        }
        // applyBatch runs even when the list is empty; any exception is logged and swallowed, so
        // callers get no failure signal.
        try {
            resolver.applyBatch(MiDriveProvider.getAuthority(), ops);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unscheduled exception.", e);
        }
    }

    /**
     * Normalizes a path. Example with isFolder false: " a//b/ " is trimmed to "a//b/", gets a
     * leading slash as "/a//b/", collapses to "/a/b/", then loses its trailing slash as "/a/b".
     * With isFolder true, null and "" both become "/". With isFolder false, "/" becomes "" and
     * null stays null.
     */
    public static String collatePath(String path, boolean isFolder) {
        if (path == null) {
            return isFolder ? "/" : null;
        }
        path = path.trim();
        if (!path.startsWith("/") && path.length() > 0) {
            path = "/".concat(path);
        }
        // Looped because one replaceAll pass turns "///" into "//", and a second pass is needed to
        // reach "/".
        while (path.indexOf("//") >= 0) {
            path = path.replaceAll("//", "/");
        }
        if (isFolder) {
            if (!path.endsWith("/")) {
                path = path.concat("/");
            }
        } else {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }

    public static final class FolderMap {

        /**
         * Collated path to fid; the null path is a valid key, so HashMap's null-key support
         * matters here.
         */
        private final HashMap<String, Integer> mMap;
        /**
         * Collated parent path to the set of its direct child paths; the parent of "" is the null
         * key.
         */
        private final HashMap<String, HashSet<String>> mTree;
        /**
         * fid back to collated path, the inverse of mMap.
         */
        private final SparseArray<String> mIndexMap;
        private final ContentResolver mResolver;

        private FolderMap(ContentResolver resolver) {
            mResolver = resolver;
            mMap = new HashMap<String, Integer>();
            mTree = new HashMap<String, HashSet<String>>();
            mIndexMap = new SparseArray<String>();
        }

        private static FolderMap init(ContentResolver resolver) {
            FolderMap map = new FolderMap(resolver);
            map.restart();
            return map;
        }

        /**
         * Rebuilds all three structures from the table. An empty cursor counts as already after
         * last, so the loop body never runs for it; a null cursor leaves the map empty.
         */
        public synchronized void restart() {
            mMap.clear();
            mIndexMap.clear();
            mTree.clear();

            Cursor c = mResolver.query(getContentUri(), null, null, null,
                    "parent");
            if (c != null) {
                try {
                    int fidIndex = c.getColumnIndexOrThrow(MiFolder.ID);
                    int parentIndex = c.getColumnIndexOrThrow("parent");
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String path = c.getString(parentIndex);
                        int fid = c.getInt(fidIndex);
                        _add(path, fid);
                        c.moveToNext();
                    }
                } finally {
                    MoreCloseables.closeQuietly(LOG_TAG, c);
                }
            }
        }

        public synchronized void add(String path, int fId) {
            _add(path, fId);
        }

        /**
         * Unsynchronized; callers hold the map's lock. A repeated fid or path overwrites the
         * earlier mapping without removing stale entries elsewhere.
         */
        private void _add(String path, int fId) {
            path = collatePath(path, false);
            mMap.put(path, fId);
            mIndexMap.put(fId, path);
            if (path != null) {
                // Parent chain example: "/a/b" has parent "/a"; "/a" has parent "/", which
                // collates to ""; File("") has no parent, so "" sits under the null key. This
                // links null, "", "/a" and "/a/b" into one tree.
                String parent = new File(path).getParent();
                parent = collatePath(parent, false);
                HashSet<String> set = mTree.get(parent);
                if (set == null) {
                    set = new HashSet<String>();
                    mTree.put(parent, set);
                }
                set.add(path);
            }
        }

        /**
         * An unknown fid yields a null path, and remove(String) ignores null, so nothing happens.
         */
        public synchronized void remove(int fId) {
            String path = mIndexMap.get(fId);
            remove(path);
        }

        /**
         * Drops the folder from both maps and deletes its own child set, then detaches it from its
         * parent's set. Descendant paths stay in mMap and mIndexMap, but walks from above no
         * longer reach them.
         */
        public synchronized void remove(String folder) {
            if (folder != null) {
                folder = collatePath(folder, false);
                Integer id = mMap.remove(folder);
                if (id != null) {
                    mIndexMap.remove(id);
                }
                mTree.remove(folder);
                if (folder != null) {
                    String parent = collatePath(new File(folder).getParent(), false);
                    HashSet<String> set = mTree.get(parent);
                    if (set != null) {
                        set.remove(folder);
                        // An emptied child set is removed so tree walks stop there.
                        if (set.isEmpty()) {
                            mTree.remove(parent);
                        }
                    }
                }
            }
        }

        public synchronized Integer getFolderId(String folder) {
            folder = collatePath(folder, false);
            return mMap.get(folder);
        }

        public synchronized String getFolder(int fid) {
            return mIndexMap.get(fid);
        }

        /**
         * Not synchronized itself; only the lookup inside getFolderId takes the lock. An id of
         * zero or below is treated as missing. A new row is inserted through the resolver and its
         * id is parsed from the returned Uri, or -1 if the Uri is null. The new id is not added to
         * this map here.
         */
        public int makeFolderId(String folder) {
            folder = collatePath(folder, false);
            Integer id = getFolderId(folder);
            if (id == null || id <= 0) {
                ContentValues values = new ContentValues();
                values.put("parent", folder);
                Uri uri = mResolver.insert(getContentUri(), values);
                id = uri == null ? -1 : (int) ContentUris.parseId(uri);
            }
            return id;
        }

        /**
         * Depth counts from the start folder: 0 is the folder itself and 1 its direct children.
         * Example: folder "/a" with depthFrom 1 and depthTo 1 returns only the ids of the children
         * of "/a".
         */
        public synchronized Integer[] getFolderIds(String folder,
                int depthFrom, int depthTo, String include, String exclude) {
            if (depthFrom < 0 || depthFrom > depthTo) {
                throw new IllegalArgumentException("Wrong arg: depthFrom=" + depthFrom + 
                        " depthTo=" + depthTo);
            }
            folder = collatePath(folder, false);
            HashSet<Integer> set = new HashSet<Integer>();
            getFolderIds(folder, depthFrom, depthTo, set);
            set.remove(null);

            // Keeps only ids that also lie in the include folder's subtree, searched from depth 0
            // down to MAX_DEPTH.
            if (!TextUtils.isEmpty(include) && !set.isEmpty()) {
                HashSet<Integer> includes = new HashSet<Integer>();
                getFolderIds(collatePath(include, false), 0, MAX_DEPTH, includes);
                HashSet<Integer> removes = new HashSet<Integer>();
                for (Integer id : set) {
                    if (!includes.contains(id)) {
                        removes.add(id);
                    }
                }
                set.removeAll(removes);
            }
            // Then drops every id found in the exclude folder's subtree.
            if (!TextUtils.isEmpty(exclude) && !set.isEmpty()) {
                HashSet<Integer> excludes = new HashSet<Integer>();
                getFolderIds(collatePath(exclude, false), 0, MAX_DEPTH, excludes);
                set.removeAll(excludes);
            }

            return set.toArray(new Integer[set.size()]);
        }

        public synchronized boolean contain(String folder) {
            folder = collatePath(folder, false);
            return mMap.containsKey(folder);
        }

        /**
         * Same depth rules as getFolderIds, but it returns collated paths and applies no include
         * or exclude filter.
         */
        public synchronized String[] getFolders(String folder,
                int depthFrom, int depthTo) {
            if (depthFrom < 0 || depthFrom > depthTo) {
                throw new IllegalArgumentException("Wrong arg: depthFrom=" + depthFrom + 
                        " depthTo=" + depthTo);
            }
            folder = collatePath(folder, false);
            HashSet<String> set = new HashSet<String>();
            getFolders(folder, depthFrom, depthTo, set);
            return set.toArray(new String[set.size()]);
        }

        /**
         * Each recursion step lowers both bounds by one. Trace for ("/a", 1, 1): "/a" is not added
         * because depthFrom is 1, each child is visited with (0, 0) and added, and grandchildren
         * get (-1, -1) and return at once.
         */
        private void getFolderIds(String folder, int depthFrom, int depthTo,
                HashSet<Integer> result) {
            if (depthTo < 0) {
                return;
            }
            if (depthFrom <= 0 && mMap.containsKey(folder)) {
                result.add(mMap.get(folder));
            }
            HashSet<String> set = mTree.get(folder);
            if (set == null || set.isEmpty()) {
                return;
            }
            for (String s : set) {
                getFolderIds(s, depthFrom - 1, depthTo - 1, result);
            }
        }

        private void getFolders(String folder, int depthFrom, int depthTo,
                HashSet<String> result) {
            if (depthTo < 0) {
                return;
            }

            if (depthFrom <= 0 && mMap.containsKey(folder)) {
                result.add(folder);
            }

            HashSet<String> set = mTree.get(folder);
            if (set == null || set.isEmpty()) {
                return;
            }

            for (String s : set) {
                getFolders(s, depthFrom - 1, depthTo - 1, result);
            }
        }

        /**
         * Replace path
         */
        public synchronized void update(int fid, String path) {
            // The new mapping is written before the old path is removed, and the removal is
            // skipped when the two paths are equal, so renaming a folder to its own path keeps its
            // entry.
            path = collatePath(path, false);
            String oldPath = mIndexMap.get(fid);
            mMap.put(path, fid);
            mIndexMap.put(fid, path);
            if (oldPath != null && !oldPath.equals(path)) {
                mMap.remove(oldPath);
            }
            // The folder's child set moves to the new path's key, but the children's own stored
            // path strings stay as they were.
            HashSet<String> old = mTree.remove(oldPath);
            if (old != null) {
                mTree.put(path, old);
            }
            if (oldPath != null) {
                // Detaches the old path from its old parent, dropping that parent's set if it
                // becomes empty.
                String oldParent = collatePath(new File(oldPath).getParent(), false);
                old = mTree.get(oldParent);
                if (old != null) {
                    old.remove(oldPath);
                    if (old.isEmpty()) {
                        mTree.remove(oldParent);
                    }
                }
            }
            if (path != null) {
                // Attaches the new path under its new parent, creating the parent's set when
                // needed.
                String parent = collatePath(new File(path).getParent(), false);
                old = mTree.get(parent);
                if (old == null) {
                    old = new HashSet<String>();
                    mTree.put(parent, old);
                }
                old.add(path);
            }
        }

        /**
         * Takes parallel arrays; entries with a null path or an id of zero or below are skipped,
         * while the rest go through _add under one lock.
         */
        public synchronized void addAll(String[] folders, int[] ids) {
            if (folders == null || ids == null || folders.length != ids.length) {
                throw new IllegalArgumentException("paths & ids should be not null & same size.");
            }
            for (int i = 0, count = folders.length; i < count; ++i) {
                if (ids[i] > 0 && folders[i] != null) {
                    _add(folders[i], ids[i]);
                }
            }
        }

    }
}
