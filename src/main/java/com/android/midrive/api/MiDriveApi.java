/*
 * Lets callers address cloud-drive files by local path. Each operation first resolves the path to
 * a server file id and a folder flag by querying the file content provider, then calls the drive
 * SDK with that id. Most SDK calls pass through a per-API backoff gate: checkRetry throws while a
 * stored wait has not elapsed, success calls clearRetry, and a retriable failure records the time
 * and the wait in Settings through setRetry. Folder move and copy walk the local rows under the
 * source path, create the matching target folders, then relocate or copy files one at a time,
 * pausing 500 ms between SDK calls. Newly created folder ids are cached in mFolderMake, which
 * mkdirs, moveFolder, copyFolder and upload share; the last three clear it when they finish.
 */
package com.android.midrive.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.model.MiDriveFile;
import com.android.midrive.model.Settings;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.file.FileProvider;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.PathUtil;
import com.xiaomi.drivesdk.MiDriveMaster;
import com.xiaomi.drivesdk.data.MetaData;
import com.xiaomi.drivesdk.data.SyncResult;
import com.xiaomi.drivesdk.data.ThumbnailData;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import miui.cloud.sync.MiCloudStatusInfo;
import miui.cloud.sync.VipInfo;

public class MiDriveApi {
    private static final String LOG_TAG = "MiDriveApi";

    /**
     * Keys under which each API's retry state is kept in Settings. getMetaDataByPath and metadata
     * share API_METADATA, and getChildren and getFolderFilter share API_CHILDREN, so a retriable
     * failure in one also holds back the other.
     */
    private static final String API_METADATA = "api_metadata";
    private static final String API_CHILDREN = "api_children";
    private static final String API_UPLOAD = "api_upload";
    private static final String API_DOWNLOAD = "api_download";
    private static final String API_THUMBNAIL = "api_thumbnail";
    private static final String API_DELETE = "api_delete";
    private static final String API_MOVE = "api_move";
    private static final String API_COPY = "api_copy";

    public static final String SUCCEED = "SUCCEED";
    public static final String FAILED = "FAILED";
    public static final String IGNORE = "IGNORE";
    public static final String NOT_START = "NOT_START";
    public static final String MIGRATING = "MIGRATING";
    public static final String NO_NEED = "NO_NEED";

    private final Context mContext;
    private final ContentResolver mResolver;
    private final AccountManager mAccountManager;
    private final MiDriveMaster mMiDriveMaster;

    /**
     * Maps a target path to the id of a folder created for it during the current operation. A
     * folder made moments ago is then reused even when the provider has no row for it yet. Not
     * synchronized; cleared in the finally blocks of moveFolder, copyFolder and upload.
     */
    private HashMap<String, String> mFolderMake = new HashMap<String, String>();

    public MiDriveApi(Context context) {
        // The application context is kept rather than the caller's context, so a long-lived
        // instance does not hold an Activity.
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
        mAccountManager = AccountManager.get(mContext);
        mMiDriveMaster = MiDriveMaster.getInstance(mContext);
    }

    /**
     * Uses only the first account of the SDK's account type, and returns null when there is none.
     * Every user-id and login check in this class goes through this choice.
     */
    private Account getAccount() {
        Account[] accounts = mAccountManager.getAccountsByType("com.xiaomi");
        if ( accounts != null && accounts.length > 0 ) return accounts[0];
        return null;
    }

    /**
     * Blocks on AccountManagerFuture.getResult until the token arrives, so it belongs off the main
     * thread. Any failure, including a refused prompt, is logged and yields null. The array is
     * indexed without the null check that getAccount makes.
     */
    public String getAuthToken() {
        String token = null;
        Account[] accounts = mAccountManager.getAccountsByType("com.xiaomi");
        if (accounts.length != 0) {
            try {
                Bundle res = mAccountManager.getAuthToken(accounts[0],
                        "micloud", true, null, null).getResult();
                token = res.getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                Log.e(LOG_TAG, "get auth token error", e);
            }
        }
        return token;
    }

    // ////////////////////////////
    // base
    // ////////////////////////////
    private long getUserId(Account account) {
        // The account name is parsed as the numeric user id. The result is -1 when there is no
        // account or the name is not a number.
        long userId = -1;
        if (account != null) {
            try {
                userId = Long.parseLong(account.name);
            } catch (Exception e) {
                Log.e(LOG_TAG, "get user id error", e);
            }
        }
        return userId;
    }

    public long getUserId() {
        Account account = getAccount();
        return getUserId(account);
    }

    public String getAccountName() {
        Account account = getAccount();
        return account == null ? null : account.name;
    }

    public boolean isLogined() {
        return getAccount() != null;
    }

    public void login(final Activity context, final LoginListener listener) {
        // The add-account flow starts only when no account exists; if one does, the listener is
        // never called. The callback reports -1 when the flow is cancelled or the returned name is
        // not numeric.
        if (!isLogined()) {
            mAccountManager.addAccount("com.xiaomi", null, null, null, context,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            long userId = -1;
                            try {
                                Bundle result = future.getResult();
                                String account = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                                userId = Long.parseLong(account);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "get account error", e);
                            }
                            if (listener != null) {
                                listener.onLoginFinish(userId);
                            }
                        }
                    }, null);
        }
    }

    /**
     * 通过本地路径获取MiFile信息
     * 
     * @param path 完整路径
     */
    public MiFile getMiFileByPath(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        MiFile miFile = null;
        Cursor c = null;
        try {
            // Only the first row of this query is used. Null comes back for an empty path, when
            // there is no row, or when the query throws (the error is logged).
            Uri uri = FileReq.generateAllUri(path, 0, 0, FileReq.FileType.ALL, -1, null,
                    FileReq.ActionRule.NOT_DO, false, false);
            c = mResolver.query(uri, null, null, null, null);
            if (c.moveToFirst()) {
                miFile = new MiFile(c);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getMiFileByPath error", e);
        } finally {
            MoreCloseables.closeQuietly(null, c);
        }
        return miFile;
    }

    /**
     * 通过本地目录树路径获取服务端metadata
     * 
     * @param path 完整路径
     * @throws MiException
     */
    public MetaData getMetaDataByPath(long userId, String path) throws MiException,
            InterruptedException {
        MetaData metaData = null;
        // Returns null without touching the retry gate when the path has no local row. The root
        // "/" is built locally with id "0" and an empty parentId, without an SDK call, yet it
        // still has to pass checkRetry.
        DriveInfo info = getInfoByPath(path);
        if (info == null) {
            return metaData;
        }
        try {
            checkRetry(API_METADATA);
            if (path.equals("/")) {
                metaData = new MetaData();
                metaData.path = "/";
                metaData.id = "0";
                metaData.parentId = "";
                metaData.type = MetaData.MetaDataType.FOLDER;
            } else {
                metaData = info.isFolder ? mMiDriveMaster.getFolderMetaData(userId, info.fileId)
                        : mMiDriveMaster.getFileMetaData(userId, info.fileId);
            }
            clearRetry(API_METADATA);
        } catch (Exception e) {
            Log.e(LOG_TAG, "metadata error:" + path, e);
            // InterruptedException is rethrown unwrapped so a cancelled thread stays
            // distinguishable from a drive error. Every other failure becomes a MiException, and
            // only a retriable one starts the backoff.
            if (e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_METADATA, mie.getRetryTime());
            }
            throw mie;
        }
        return metaData;
    }

    /**
     * 获取目录底下子目录和文件名称
     * 
     * @param path 完整路径
     * @param all true为所有递归
     */
    public String[] getChildName(String path, boolean all) {
        if (TextUtils.isEmpty(path))
            return null;
        Uri uri = FileReq.generateAllUri(path, 0, IFileDef.MAX_DEPTH, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false, false);
        // Without all, only rows whose parent equals the path match. With all, LIKE on path + "%"
        // matches every parent value that starts with that string, for example "/a%" matches
        // parent "/a/b" and also "/ab".
        String select = "parent = " + DatabaseUtils.sqlEscapeString(path);
        if (all)
            select = "parent LIKE " + DatabaseUtils.sqlEscapeString(path + "%");
        List<String> list = new ArrayList<String>();
        Cursor c = null;
        try {
            c = mResolver.query(uri, new String[] {
                    "file_id", "type", "parent",
                    "name"
            }, select, null, null);
            c.moveToFirst();
            // If the query fails partway, the names collected so far are still returned; null is
            // returned only for an empty path.
            while (!c.isAfterLast()) {
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                list.add(name);
                c.moveToNext();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getChildName error", e);
        } finally {
            MoreCloseables.closeQuietly(null, c);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Resolves a path to its server id and folder flag. "/" maps to id "0", type 0 (a folder) with
     * no query. The result is null for an empty path, a missing row, an empty file_id, or a failed
     * query, and callers treat null as "nothing to do".
     */
    private DriveInfo getInfoByPath(String path) {
        DriveInfo info = null;
        if (TextUtils.isEmpty(path))
            return info;
        if (path.equals("/"))
            return new DriveInfo("0", 0);

        Cursor c = null;
        try {
            Uri uri = FileReq.generateAllUri(path, 0, 0, FileReq.FileType.ALL, -1, null,
                    FileReq.ActionRule.NOT_DO, false, false);
            c = mResolver.query(uri, new String[] {
                    "file_id", "type"
            }, null, null, null);
            if (c.moveToFirst()) {
                String id = c.getString(c.getColumnIndexOrThrow("file_id"));
                int type = c.getInt(c.getColumnIndexOrThrow("type"));
                if (!TextUtils.isEmpty(id)) {
                    info = new DriveInfo(id, type);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getInfoByPath error", e);
        } finally {
            MoreCloseables.closeQuietly(null, c);
        }
        return info;
    }

    private String getSubPath(String basePath, String name) {
        // Normalizes the base with collatePath and then appends the name. File.getAbsolutePath
        // resolves the result against the process working directory only if collatePath returns a
        // relative path.
        String path = FileProvider.collatePath(basePath);
        return new File(path, name).getAbsolutePath();
    }

    /**
     * Minimal result of a path lookup. fileId is never empty when it comes from a provider row;
     * only the synthesized root uses "0".
     */
    private class DriveInfo {
        String fileId;
        boolean isFolder;

        DriveInfo(String id, int type) {
            fileId = id;
            // type 0 marks a folder
            isFolder = (type == 0);
        }
    }

    // ////////////////////////////
    // metadata
    // ////////////////////////////
    public synchronized MiDriveFile metadata(long userId, String path) throws MiException,
            InterruptedException {
        // Serialized across threads by synchronized. Builds the entry from the local row; for a
        // directory it then lists the server children, gives each the parent id and the child
        // path, asks for large thumbnails for photo files in one batch, and attaches the URLs.
        // Returns null when the path has no local row.
        MiFile miFile = getMiFileByPath(path);
        if (miFile == null)
            return null;
        MiDriveFile mdf = null;
        try {
            checkRetry(API_METADATA);
            mdf = new MiDriveFile(miFile);

            if (mdf.isDirectory()) {
                List<MetaData> list = mMiDriveMaster.getChildren(userId, mdf.id);
                // An empty or null child list still clears the retry state before the early
                // return, so a success always reopens the gate.
                if (list == null || list.isEmpty()) {
                    clearRetry(API_METADATA);
                    return mdf;
                }
                List<MiDriveFile> childList = new ArrayList<MiDriveFile>();
                List<String> photoIdList = new ArrayList<String>();
                for (MetaData metadata : list) {
                    metadata.parentId = mdf.id;
                    // A child's path is the collated parent path plus the server name. For
                    // example, path "/Photos" and name "a.jpg" give "/Photos/a.jpg".
                    metadata.path = new File(MiFile.collatePath(path), metadata.name)
                            .getAbsolutePath();
                    if (metadata.type == MetaData.MetaDataType.FILE && isPhotoFile(metadata.name)) {
                        photoIdList.add(metadata.id);
                    }
                    childList.add(new MiDriveFile(metadata));
                }
                // getThumbnails logs and swallows its own failures and returns null, so a
                // thumbnail problem only leaves URLs unset and never fails the listing.
                ThumbnailData tbdata = getThumbnails(userId, photoIdList, true);
                if (tbdata != null && tbdata.successIdMap != null && !tbdata.successIdMap.isEmpty()) {
                    for (MiDriveFile file : childList) {
                        String url = tbdata.successIdMap.get(file.id);
                        if (!TextUtils.isEmpty(url)) {
                            file.setThumbUrl(url);
                        }
                    }
                }
                mdf.addChildren(childList);
            }
            clearRetry(API_METADATA);
        } catch (Exception e) {
            Log.e(LOG_TAG, "metadata error:" + path, e);
            if (e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_METADATA, mie.getRetryTime());
            }
            throw mie;
        }

        return mdf;
    }

    /**
     * Takes the text after the last dot and compares it, lower-cased, with the listed extensions.
     * "IMG.JPG" gives "jpg" and matches, "a.tar.gif" gives "gif", "photo." gives "" and fails, and
     * a name with no dot is false.
     */
    private boolean isPhotoFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            int index = fileName.lastIndexOf(".");
            if (index >= 0 && index < fileName.length()) {
                // Only a whole listed extension matches, not a fragment such as "pg".
                String suffix = fileName.substring(index + 1);
                return Arrays.asList("png,jpg,bmp,jpeg,gif,jpe".split(",")).contains(suffix.toLowerCase());
            }
        }
        return false;
    }

    public String mkdir(long userId, String path) throws MiException {
        // mkdirs returns null for an empty path or "/", so those become the root id "0". Otherwise
        // the id is found only if this call created the folder; a folder that already existed is
        // absent from the map and yields null.
        HashMap<String, FileProvider.IDMap> map = mkdirs(userId, path);
        String id;
        if (map == null) {
            id = "0";
        } else {
            FileProvider.IDMap idmap = map.get(path);
            id = idmap == null ? null : idmap.fileId;
        }
        return id;
    }

    public HashMap<String, FileProvider.IDMap> mkdirs(long userId, String path) throws MiException {
        // The ancestor list is built root first: "/a/b" gives ["/", "/a", "/a/b"], because
        // File.getParent walks "/a/b" to "/a" to "/" and then null. Each entry's id, resolved or
        // created, becomes the parent for the next entry, and "/" starts the chain at "0".
        if (TextUtils.isEmpty(path) || path.equals("/"))
            return null;
        List<String> path_list = new ArrayList<String>();
        File file = new File(path);
        path_list.add(file.getPath());
        while (file.getParent() != null) {
            file = file.getParentFile();
            path_list.add(0, file.getPath());
        }
        HashMap<String, FileProvider.IDMap> map = new HashMap<String, FileProvider.IDMap>();
        try {
            String parentId = "0";
            for (String p : path_list) {
                DriveInfo info = getInfoByPath(p);
                String name = PathUtil.parseName(p);
                // A folder missing from the provider is looked up in mFolderMake before being
                // created, since the provider may not yet hold a row for a folder made earlier in
                // the same operation. Only folders created here go into the returned map.
                if (info == null) {
                    String temp_id = mFolderMake.get(p);
                    if (TextUtils.isEmpty(temp_id)) {
                        FileProvider.IDMap idmap = new FileProvider.IDMap();
                        idmap.parentId = parentId;

                        parentId = mMiDriveMaster.createFolder(userId, parentId, name);
                        mFolderMake.put(p, parentId);

                        idmap.fileId = parentId;
                        map.put(p, idmap);
                    } else {
                        parentId = temp_id;
                    }
                    // The 500 ms pause runs after every missing folder, even on a cache hit. An
                    // interrupt during the pause is only logged.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "createFolder sleep Interrupted ", e);
                    }
                } else {
                    parentId = info.fileId;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "mkdirs error:" + path, e);
            throw new MiException(e);
        }
        return map;
    }

    /**
     * Times come from elapsedRealtime, milliseconds since boot, the same clock checkRetry reads,
     * so a change to the wall clock does not affect the wait.
     */
    private void setRetry(String api, long retryTime) {
        Settings.setErrorTime(api, SystemClock.elapsedRealtime());
        Settings.setRetryTime(api, retryTime);
    }

    private void clearRetry(String api) {
        // Zeroing both values makes checkRetry pass, because it blocks only when both are
        // positive.
        Settings.setErrorTime(api, 0);
        Settings.setRetryTime(api, 0);
    }

    /**
     * Blocks an API while its stored wait has not elapsed. For example, an error recorded at 10000
     * ms with a 5000 ms wait, checked at 12000 ms, gives elapsed 2000 < 5000, so it throws with
     * 3000 ms remaining; at 15000 ms it passes.
     */
    private void checkRetry(String api) throws RetriableException {
        long retryAfter = Settings.getRetryTime(api);
        long errorTime = Settings.getErrorTime(api);

        long elapsed = SystemClock.elapsedRealtime() - errorTime;

        if (retryAfter > 0 && errorTime > 0) {
            if (elapsed < retryAfter) {
                retryAfter -= elapsed;
                throw new RetriableException("It's too early to retry", retryAfter);
            }
        }
    }

    // ////////////////////////////
    // SDK API
    // ////////////////////////////
    public void delete(long userId, String path, boolean permanent) throws MiException {
        // An unknown path is a silent no-op that still clears the retry state. The permanent flag
        // reaches file deletions, including the files inside a folder, but folder deletions take
        // no such flag.
        try {
            checkRetry(API_DELETE);
            DriveInfo info = getInfoByPath(path);
            if (info != null) {
                if (info.isFolder) {
                    deleteFolder(userId, info.fileId, path, permanent);
                } else {
                    mMiDriveMaster.deleteFile(userId, info.fileId, permanent);
                }
            }
            clearRetry(API_DELETE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "delete " + path, e);
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_DELETE, mie.getRetryTime());
            }
            throw mie;
        }
    }

    /**
     * Removes a folder tree. It queries every row whose parent starts with the path and deletes
     * the file rows immediately, pausing 500 ms after each. Folder rows go into pathList with the
     * root first, are then reordered deepest first, and are deleted last. tempPath names the item
     * in progress for the warning log.
     */
    private void deleteFolder(long userId, String fileId, String path, boolean permanent)
            throws MiException {
        Uri uri = FileReq.generateAllUri(path, 0, IFileDef.MAX_DEPTH, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false, false);
        String select = "parent LIKE " + DatabaseUtils.sqlEscapeString(path + "%");
        String order = "type ASC";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(path, fileId);
        List<String> pathList = new ArrayList<String>();
        pathList.add(path);
        String tempPath = null;
        Cursor c = null;
        try {
            c = mResolver.query(uri, null, select, null, order);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                MiFile file = new MiFile(c);
                String id = file.getFileId();
                tempPath = file.getPath();
                if (!file.isFolder()) {
                    mMiDriveMaster.deleteFile(userId, id, permanent);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "delete sleep Interrupted", e);
                    }
                } else {
                    map.put(tempPath, id);
                    pathList.add(tempPath);
                }
                c.moveToNext();
            }
            // deepest folders first, so children are removed before their parents
            int i = 0, j = 0, len = pathList.size();
            String[] pathArray = pathList.toArray(new String[len]);
            // Swaps any later entry that is deeper into the current slot. Depths [1, 3, 2] become
            // [3, 1, 2] after i = 0 and [3, 2, 1] after i = 1. Entries of equal depth keep no
            // guaranteed order.
            for (i = 0; i < len; i++) {
                for (j = i + 1; j < len; j++) {
                    String pre = pathArray[i];
                    String nex = pathArray[j];
                    if (MiFile.getDepth(pre) < MiFile.getDepth(nex)) {
                        pathArray[i] = nex;
                        pathArray[j] = pre;
                    }
                }
            }
            for (String s : pathArray) {
                tempPath = s;
                // Each folder id comes from map, filled with the root id and the folder rows, so
                // every entry of pathArray has an id.
                String id = map.get(s);
                mMiDriveMaster.deleteFolder(userId, id);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "delete sleep Interrupted", e);
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "deleteFolder error " + tempPath);
            throw e instanceof MiException ? (MiException) e : new MiException(e);
        } finally {
            MoreCloseables.closeQuietly(null, c);
            pathList.clear();
            map.clear();
        }
    }

    public void move(long userId, String src, String target) throws MiException,
            InterruptedException {
        try {
            checkRetry(API_MOVE);
            DriveInfo info = getInfoByPath(src);
            if (info != null) {
                /** 文件夹 **/
                if (info.isFolder) {
                    moveFolder(userId, src, info.fileId, target);
                    /** 文件 **/
                } else {
                    DriveInfo pInfo = getInfoByPath(PathUtil.parseParent(target));
                    if (pInfo != null) {
                        MetaData data = new MetaData();
                        data.parentId = pInfo.fileId;
                        data.name = PathUtil.parseName(target);
                        mMiDriveMaster.setFileMetaData(userId, info.fileId, data);
                    }
                }
            }
            clearRetry(API_MOVE);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_MOVE, mie.getRetryTime());
            }
            throw mie;
        }
    }

    private void moveFolder(long userId, String src, String fileId, String target)
            throws InterruptedException, MiException {
        // Recreates the source tree under target, re-parents every file into it, then deletes the
        // emptied source folders. No file content is copied.
        String p_target = PathUtil.parseParent(target);
        // A target placed inside src, at any depth, is rejected with MiException(10001).
        if (TextUtils.equals(src, p_target) || (p_target != null && p_target.startsWith(src + "/"))) {
            throw new MiException(ErrorCode.NAME_CONFLICT);
        }
        DriveInfo p_info = getInfoByPath(p_target);
        if (p_info == null) {
            return;
        }

        String tempPath = target;
        HashMap<String, String> srcMap = new HashMap<String, String>();
        List<MetaData> metadataList = new ArrayList<MetaData>();
        HashMap<String, String> targetMap = new HashMap<String, String>();
        List<String> srcList = new ArrayList<String>();
        List<String> targetIdList = new ArrayList<String>();
        srcList.add(fileId);

        Cursor c = null;
        try {
            String name = PathUtil.parseName(target);
            String p_id = p_info.fileId;
            // The target root is created first and cached in mFolderMake, so the mkdir calls for
            // sub-folders below reuse its id instead of creating it again.
            String t_id = mMiDriveMaster.createFolder(userId, p_id, name);
            mFolderMake.put(target, t_id);

            Uri uri = FileReq.generateAllUri(src, 0, IFileDef.MAX_DEPTH, FileReq.FileType.ALL, -1, null,
                    FileReq.ActionRule.NOT_DO, false, false);
            String select = "parent LIKE " + DatabaseUtils.sqlEscapeString(src + "%");
            String order = "type ASC";
            c = mResolver.query(uri, null, select, null, order);
            int maxDepth = -1;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                MiFile file = new MiFile(c);
                String s_id = file.getFileId();
                String s_path = file.getPath();
                // A row's target path swaps the src prefix for target. With src "/a", target
                // "/b/a2" and row "/a/x/y", the result is "/b/a2/x/y".
                String d_path = target + file.getPath().substring(src.length());
                if (file.isFolder()) {
                    // mkdir returns an id only for a folder it created, so a target sub-folder
                    // that already existed gets no targetMap entry. The source folder id is
                    // prepended to srcList in every case.
                    String id = mkdir(userId, d_path);
                    if (!TextUtils.isEmpty(id)) {
                        targetIdList.add(0, id);
                        targetMap.put(s_path, id);
                    }
                    srcList.add(0, s_id);
                    srcMap.put(s_id, s_path);
                } else {
                    MetaData data = generateMetaData(file);
                    if (data != null) {
                        // A file deeper than every file seen before goes to the front; all others
                        // are appended. Depths 1, 2, 1 give the order [depth 2, first depth 1,
                        // second depth 1].
                        int depth = MiFile.getDepth(data.path);
                        if (maxDepth < depth) {
                            maxDepth = depth;
                            metadataList.add(0, data);
                        } else {
                            metadataList.add(data);
                        }
                    }
                }
                c.moveToNext();
            }

            String id = t_id;
            for (MetaData meta : metadataList) {
                String s_id = meta.id;
                String s_pp = new File(meta.path).getParent();
                String d_pp = target + s_pp.substring(src.length());
                // Files directly under src go into the new root t_id. Deeper files take the id
                // that targetMap holds for their source parent path, which is null when mkdir made
                // no folder for that path.
                id = TextUtils.equals(src, s_pp) ? t_id : targetMap.get(s_pp);
                meta.parentId = id;
                tempPath = d_pp;
                mMiDriveMaster.setFileMetaData(userId, s_id, meta);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "move sleep Interrupted", e);
                }
            }

            // srcList starts with the source root, and each later folder is prepended. Folders are
            // therefore deleted in reverse query order, with the source root last, after all files
            // have been moved out.
            for (String s : srcList) {
                tempPath = srcMap.get(s);
                mMiDriveMaster.deleteFolder(userId, s);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "delete sleep Interrupted", e);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "moveFolder " + tempPath, e);
            if (e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            throw e instanceof MiException ? (MiException) e : new MiException(e);
        } finally {
            MoreCloseables.closeQuietly(null, c);
            // Clearing the cache here keeps folder ids from this move out of later mkdirs calls.
            mFolderMake.clear();
            srcMap.clear();
            srcList.clear();
            targetMap.clear();
        }
    }

    /**
     * Rebuilds a server MetaData from the provider row's columns, so a move can send the file's
     * full metadata with only parentId replaced. It returns null only for a null file.
     */
    private MetaData generateMetaData(MiFile file) {
        if (file == null)
            return null;
        MetaData data = new MetaData();
        data.id = file.getFileId();
        data.path = file.getPath();
        data.parentId = file.getParentId();
        data.name = file.getString("name");
        data.size = file.getLong("size");
        data.sha1 = file.getString("sha1");
        data.revision = file.getString("rev");
        data.createTime = file.getLong("create_time");
        data.modifyTime = file.getLong("modify_time");
        data.type = file.isFolder() ? MetaData.MetaDataType.FOLDER : MetaData.MetaDataType.FILE;
        return data;
    }

    public void rename(long userId, String src, String target) throws MiException,
            InterruptedException {
        // Has no retry gate. A folder is renamed in place to the last part of target; a file keeps
        // its current parent id and changes only its name. An unknown src does nothing.
        MiFile file = getMiFileByPath(src);
        try {
            if (file != null) {
                /** 文件夹 **/
                if (file.isFolder()) {
                    mMiDriveMaster.renameFolder(userId, file.getFileId(), PathUtil.parseName(target));
                    /** 文件 **/
                } else {
                    MetaData data = new MetaData();
                    data.parentId = file.getParentId();
                    data.name = PathUtil.parseName(target);
                    mMiDriveMaster.setFileMetaData(userId, file.getFileId(), data);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "rename to " + target,
                    e);
            if (e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            throw e instanceof MiException ? (MiException) e : new MiException(e);
        }
    }

    public HashMap<String, FileProvider.IDMap> copy(long userId, String src, String target) throws MiException {
        // Returns target paths mapped to their new parent and file ids. A single file produces one
        // entry. The result is null when src has no row or, for a file, when the target's parent
        // has no row. Folders go through copyFolder.
        HashMap<String, FileProvider.IDMap> map = null;
        try {
            checkRetry(API_COPY);
            DriveInfo info = getInfoByPath(src);
            if (info != null) {
                /** 文件夹 **/
                if (info.isFolder) {
                    map = copyFolder(userId, src, target);
                    /** 文件 **/
                } else {
                    String name = PathUtil.parseName(target);
                    String pPath = PathUtil.parseParent(target);
                    DriveInfo pInfo = getInfoByPath(pPath);
                    if (pInfo != null) {
                        String id = mMiDriveMaster.copyFile(userId, info.fileId, pInfo.fileId, name);
                        map = new HashMap<String, FileProvider.IDMap>(1);
                        FileProvider.IDMap idMap = new FileProvider.IDMap();
                        idMap.parentId = pInfo.fileId;
                        idMap.fileId = id;
                        map.put(target, idMap);
                    }
                }
            }

            clearRetry(API_COPY);
            return map;
        } catch (Exception e) {
            Log.e(LOG_TAG, "copy form " + src + " to " + target,
                    e);
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_COPY, mie.getRetryTime());
            }
            throw mie;
        }
    }

    private HashMap<String, FileProvider.IDMap> copyFolder(long userId, String src, String target)
            throws MiException {
        // Here only a target placed directly in src is rejected. A missing target parent throws
        // RESOURCE_NOT_FOUND instead of being created.
        String p_target = PathUtil.parseParent(target);
        if (TextUtils.equals(src, p_target))
            throw new MiException(ErrorCode.NAME_CONFLICT);
        DriveInfo p_info = getInfoByPath(p_target);
        if (p_info == null)
            throw new MiException(ErrorCode.RESOURCE_NOT_FOUND, p_target
                    + " not find");
        HashMap<String, FileProvider.IDMap> map = new HashMap<String, FileProvider.IDMap>();
        Cursor c = null;
        try {
            String name = PathUtil.parseName(target);
            String p_id = p_info.fileId;
            String t_id = mMiDriveMaster.createFolder(userId, p_id, name);
            mFolderMake.put(target, t_id);

            // The result records every folder created and every file copied, keyed by target path,
            // starting with the new target root.
            FileProvider.IDMap idMap = new FileProvider.IDMap();
            idMap.parentId = p_id;
            idMap.fileId = t_id;
            map.put(target, idMap);

            Uri uri = FileReq.generateAllUri(src, 0, IFileDef.MAX_DEPTH, FileReq.FileType.ALL, -1, null,
                    FileReq.ActionRule.NOT_DO, false, false);
            String select = "parent LIKE " + DatabaseUtils.sqlEscapeString(src + "%");
            String order = "type ASC";
            c = mResolver.query(uri, null, select, null, order);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                MiFile file = new MiFile(c);
                String s_path = file.getPath();
                String d_path = target + s_path.substring(src.length());
                String d_pp = PathUtil.parseParent(d_path);
                if (file.isFolder()) {
                    // mkdirs reuses the cached target root and creates any missing folders. It
                    // returns only the folders it created, and those entries are merged so that
                    // later files can find their parent through map.get(d_pp).
                    HashMap<String, FileProvider.IDMap> m = mkdirs(userId, d_path);
                    if (m != null)
                        map.putAll(m);
                } else {
                    String d_name = file.getString("name");
                    // A file whose target parent is not yet in the map is skipped with a warning
                    // rather than failing the copy, so folder rows must arrive before their files.
                    FileProvider.IDMap map_pp = map.get(d_pp);
                    if (map_pp != null) {
                        String id = mMiDriveMaster.copyFile(userId, file.getFileId(), map_pp.fileId,
                                d_name);

                        FileProvider.IDMap map_id = new FileProvider.IDMap();
                        map_id.parentId = map_pp.fileId;
                        map_id.fileId = id;
                        map.put(d_path, map_id);
                    } else {
                        Log.w(LOG_TAG, "copy failed:" + d_path);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "copyfile sleep Interrupted", e);
                    }
                }
                c.moveToNext();
            }
        } catch (Exception e) {
            throw e instanceof MiException ? (MiException) e : new MiException(e);
        } finally {
            MoreCloseables.closeQuietly(null, c);
            mFolderMake.clear();
        }
        return map;
    }

    // ////////////////////////////
    // Other API
    // ////////////////////////////
    public List<MiDriveFile> getChildren(long userId, String path) throws MiException {
        // Returns null when the path is unknown or the SDK returns a null list. Otherwise the list
        // holds an entry per server child, with its path joined through getSubPath and thumbnail
        // URLs attached for photo files.
        List<MiDriveFile> childList = null;
        try {
            checkRetry(API_CHILDREN);
            DriveInfo info = getInfoByPath(path);
            List<String> photoIdList;
            if (info != null) {
                List<MetaData> metadataList = mMiDriveMaster.getChildren(userId, info.fileId);
                if (metadataList != null) {
                    childList = new LinkedList<MiDriveFile>();
                    photoIdList = new ArrayList<String>();

                    String subPath = null;
                    for (MetaData metadata : metadataList) {
                        metadata.parentId = info.fileId;
                        subPath = getSubPath(path, metadata.name);
                        metadata.path = subPath;
                        if (metadata.type == MetaData.MetaDataType.FILE
                                && isPhotoFile(metadata.name)) {
                            photoIdList.add(metadata.id);
                        }
                        childList.add(new MiDriveFile(metadata));
                    }

                    ThumbnailData tbdata = getThumbnails(userId, photoIdList, true);
                    if (tbdata != null && tbdata.successIdMap != null
                            && !tbdata.successIdMap.isEmpty()) {
                        for (MiDriveFile mdf : childList) {
                            String url = tbdata.successIdMap.get(mdf.id);
                            if (!TextUtils.isEmpty(url)) {
                                mdf.setThumbUrl(url);
                            }
                        }
                    }
                }
            }
            clearRetry(API_CHILDREN);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getChildren form " + path,
                    e);
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_CHILDREN, mie.getRetryTime());
            }
            throw mie;
        }
        return childList;
    }

    /**
     * For a file path, returns a one-element list holding the path itself. For a folder, returns
     * the paths of its immediate sub-folders only, leaving files out. Returns null when the path
     * is unknown.
     */
    public List<String> getFolderFilter(long userId, String path)
            throws MiException {
        List<String> childList = null;

        try {
            checkRetry(API_CHILDREN);
            DriveInfo info = getInfoByPath(path);
            if (info != null) {
                childList = new LinkedList<String>();
                if (!info.isFolder) {
                    childList.add(path);
                    return childList;
                }
                List<MetaData> metadataList = mMiDriveMaster.getChildren(userId, info.fileId);
                if (metadataList != null) {
                    for (MetaData metadata : metadataList) {
                        if (metadata.type == MetaData.MetaDataType.FOLDER) {
                            String subPath = getSubPath(path, metadata.name);
                            childList.add(subPath);
                        }
                    }
                }
            }
            clearRetry(API_CHILDREN);
        } catch (Exception e) {
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_CHILDREN, mie.getRetryTime());
            }
            throw mie;
        }
        return childList;
    }

    // ////////////////////////////
    // migrate API
    // ////////////////////////////
    public String getMigrateStatus(long userId) {
        // No retry gate; failures are logged and give null.
        String result = null;
        try {
            result = mMiDriveMaster.getMigrateStatus(userId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "MigrateStatus:" + e);
        }
        return result;
    }

    /**
     * Same handling as getMigrateStatus: the SDK result, or null after a logged failure.
     */
    public String confirmMigrate(long userId) {
        String result = null;
        try {
            result = mMiDriveMaster.confirmMigrate(userId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "confirmMigrate:" + e);
        }
        return result;
    }

    // ////////////////////////////
    // thumbnail API
    // ////////////////////////////
    public ThumbnailData getThumbnails(long userId, List<String> fileIds, boolean isLarge)
            throws MiException {
        // Never throws despite its signature. Failures are logged, a retriable one starts the
        // thumbnail backoff, and null is returned. A null or empty id list makes no SDK call,
        // returns null and clears the retry state.
        ThumbnailData tbdata = null;
        try {
            checkRetry(API_THUMBNAIL);
            if (fileIds != null && !fileIds.isEmpty()) {
                tbdata = mMiDriveMaster.getThumbnails(userId, fileIds, isLarge);
            }
            clearRetry(API_THUMBNAIL);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getThumbnails error:", e);
            // Every exception is wrapped anew, even one that is already a MiException, before its
            // retriability is read.
            MiException mie = new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_THUMBNAIL, mie.getRetryTime());
            }
        }
        return tbdata;
    }

    // ////////////////////////////
    // upload/download file API
    // ////////////////////////////
    public String upload(long userId, File file, String path, MiCloudFileListener listener)
            throws InterruptedException, MiException {
        // Rejects a missing file or a directory before any retry check. An existing non-folder row
        // at path has its content replaced, and fileId stays null. Otherwise the file is created
        // under the parent's id; when the parent has no row, its folder chain is created first
        // through mkdir.
        if (file == null || !file.exists() || file.isDirectory()) {
            throw new MiException(ErrorCode.RESOURCE_NOT_FOUND);
        }
        String fileId = null;
        try {
            checkRetry(API_UPLOAD);
            DriveInfo info = getInfoByPath(path);
            if (info != null && !info.isFolder) {
                mMiDriveMaster.updateFileContent(userId, info.fileId, file, listener);
            } else {
                DriveInfo pInfo = getInfoByPath(PathUtil.parseParent(path));
                if (pInfo != null) {
                    fileId = mMiDriveMaster.createFile(userId, file, pInfo.fileId,
                            PathUtil.parseName(path), listener);
                } else {
                    String parentId = mkdir(userId, PathUtil.parseParent(path));
                    fileId = mMiDriveMaster.createFile(userId, file, parentId,
                            PathUtil.parseName(path), listener);
                }
            }
            clearRetry(API_UPLOAD);
            // The 500 ms pause follows a successful transfer, after the retry state is cleared.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "upload sleep Interrupted", e);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "upload to:" + path, e);
            if (e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_UPLOAD, mie.getRetryTime());
            }
            throw mie;
        } finally {
            // Clearing the cache drops any folder ids that mkdir created during this upload.
            mFolderMake.clear();
        }
        return fileId;
    }

    /**
     * An unknown path downloads nothing and still clears the retry state. The SDK writes into the
     * given file and reports progress to the listener.
     */
    public void download(long userId, String path, File file, MiCloudFileListener listener)
            throws MiException, InterruptedException {
        try {
            checkRetry(API_DOWNLOAD);
            DriveInfo info = getInfoByPath(path);
            if (info != null) {
                mMiDriveMaster.downloadFile(userId, info.fileId, file, listener);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "download sleep Interrupted", e);
                }
            }
            clearRetry(API_DOWNLOAD);
        } catch (Exception e) {
            Log.e(LOG_TAG, "download from:" + path, e);
            if (e instanceof InterruptedException) {
                throw (InterruptedException)e;
            }
            MiException mie = e instanceof MiException ? (MiException) e : new MiException(e);
            if (mie.isRetriable()) {
                setRetry(API_DOWNLOAD, mie.getRetryTime());
            }
            throw mie;
        }
    }

    // ////////////////////////////
    // QuotaInfo/vipInfo API
    // ////////////////////////////
    public MiCloudStatusInfo.QuotaInfo getQuotaInfo(long userId) throws MiException {
        // Quota, VIP info and changes go straight to the SDK with no retry gate; every exception
        // is wrapped as a MiException.
        try {
            return mMiDriveMaster.getQuotaInfo(userId);
        } catch (Exception e) {
            throw new MiException(e);
        }
    }

    public VipInfo getVipInfo(long userId) throws MiException {
        try {
            return mMiDriveMaster.getVipInfo(userId);
        } catch (Exception e) {
            throw new MiException(e);
        }
    }

    public SyncResult getChanges(long userId, String cursor, int limit) throws MiException {
        // The cursor and limit pass to the SDK unchanged.
        try {
            return mMiDriveMaster.getChanges(userId, cursor, limit);
        } catch (Exception e) {
            throw new MiException(e);
        }
    }

    /**
     * Callback for login. It gets the new account's numeric id, or -1 when the flow failed or the
     * name was not numeric.
     */
    public interface LoginListener {
        public void onLoginFinish(long userId);
    }

}
