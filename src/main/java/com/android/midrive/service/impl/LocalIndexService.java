/*
 * Keeps a local index that links remote paths to locally saved files, together with each file's
 * sha1, size and modification time. The index is stored as LocalIndex records in a content
 * provider and cached in mCache by remote path. Writes and sha1 work run on a handler whose looper
 * is held from LooperManager under mName. That handler is fed by addLocalIndex, getSha1 and
 * forwarded DELETE and MOVE events, while fetchSha1 and find answer synchronously from the stored
 * records. A record counts as current when the file size matches and the modification time is
 * within 1000 ms of the stored one; otherwise the file is hashed again.
 */
package com.android.midrive.service.impl;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.Config;
import com.android.midrive.ConfigFactory;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.local.LocalIndex;
import com.android.midrive.service.IMiDriveService;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.ILocalIndexService;
import com.android.midrive.service.aidl.Result;
import com.android.midrive.service.impl.file.IFileServDef;
import com.android.midrive.util.Encode;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.ObjectCache;
import com.android.midrive.util.SQLUtility;

import java.io.File;

/**
 * The service class for local index.
 * 
 */
public class LocalIndexService extends ILocalIndexService.Stub implements
        IMiDriveService, IFileServDef, IFileDef, Handler.Callback {

    private final static String LOG_TAG = "LocalIndexService";

    /**
     * Records keyed by remote path. fetchSha1 and getLocalSha1 fill it, deletions evict from it,
     * and doPut never writes to it.
     */
    private final ObjectCache<String, LocalIndex> mCache;

    protected final ContentResolver mResolver;

    private final MiDriveService mService;

    /**
     * Handler that runs handleMessage; onCreate sets it from the held looper.
     */
    private Handler mHandler;

    /**
     * Name used to hold and release the looper, for the fallback handler, and in callback failure
     * logs.
     */
    protected final String mName;

    private static final int MSG_RECEIVE_EVENT = 0;

    private static final int MSG_ADD_NEW = 1;

    private static final int MSG_GET_SHA1 = 2;

    /**
     * The corresponding class of MSG_ADD_NEW.
     * 
     */
    private class Holder {

        /**
         * Path of the local file to index.
         */
        String local;

        /**
         * Remote path that the record is keyed by.
         */
        String remote;

        /**
         * Class constructor.
         */
        public Holder(String local, String remote) {
            this.local = local;
            this.remote = remote;
        }
    }

    /**
     * The corresponding class of MSG_GET_SHA1.
     * 
     */
    private class Param {

        String account;

        String path;

        /**
         * Receives the Result from getLocalSha1; it may be null.
         */
        ICallback callback;

        /**
         * Class constructor.
         */
        public Param(String account, String path, ICallback callback) {
            this.account = account;
            this.path = path;
            this.callback = callback;
        }
    }

    /**
     * Class constructor.
     */
    public LocalIndexService(MiDriveService service) {
        mService = service;
        mName = "LocalIndex";
        mCache = new ObjectCache<String, LocalIndex>(500);
        mResolver = service.getContentResolver();
    }

    protected void setLooper(Looper looper) {
        // Replaces the handler only for a non-null looper that differs from the current one, so
        // repeated calls with the same looper keep the existing handler and its queue.
        if (looper != null && (mHandler == null || mHandler.getLooper() != looper)) {
            mHandler = new Handler(looper, this);
        }
    }

    /**
     * Get handler.
     */
    public final Handler getHandler() {
        // Falls back to a CommonHandler when no looper has been set yet.
        if (mHandler == null) {
            mHandler = new MiDriveService.CommonHandler(mName, this);
        }
        return mHandler;
    }

    @Override
    public void onCreate() {
        mService.registerEventListener("MiDrive.LOGOUT", this);
        mService.registerEventListener("MiDrive.MOUNT_STATE", this);
        // MOVE and DELETE are sent by FileOperService's _doMove and _doDelete.
        mService.registerEventListener("IFileInfoService.MOVE", this);
        mService.registerEventListener("IFileInfoService.DELETE", this);

        setLooper(LooperManager.getInstance().holdLooper(this, mName));
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDestroy() {
        LooperManager.getInstance().unholdLooper(this, mName);
        mService.unregisterEventListener("MiDrive.LOGOUT", this);
        mService.unregisterEventListener("MiDrive.MOUNT_STATE", this);
        mService.unregisterEventListener("IFileInfoService.MOVE", this);
        mService.unregisterEventListener("IFileInfoService.DELETE", this);

    }

    @Override
    public IBinder getBinder() {
        return this;
    }

    @Override
    public void onReceiveEvent(IMiDriveService sender, Intent intent) {
        String action = intent.getAction();
        if (sender != null && !TextUtils.isEmpty(action)) {

            // Logout is handled on the calling thread. Other events are copied and handed to the
            // handler, so the queued intent does not change if the sender later changes its own.
            if (TextUtils.equals(action, "MiDrive.LOGOUT")) {
                String account = intent.getStringExtra("account");
                cleanData(account);
            } else {
                getHandler().obtainMessage(MSG_RECEIVE_EVENT, new Intent(intent)).sendToTarget();
            }
        }
    }

    @Override
    public void onReceiveAction(Intent intent) {

    }

    @Override
    public void onEventSent(Intent intent) {

    }

    @Override
    public long needKeepService() {
        // Returns 0 regardless of pending handler work.
        return 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false for unknown what values so that Handler falls back to its own
        // handleMessage.
        boolean handled = true;
        switch (msg.what) {
            case MSG_RECEIVE_EVENT:
                Intent intent = (Intent) msg.obj;
                String action = intent.getAction();
                String account = intent.getStringExtra("account");
                if (TextUtils.equals(action, "IFileInfoService.DELETE")) {
                    // Remove the local index records of the deleted file.
                    String path = intent.getStringExtra("IFileInfoService.PATH");
                    fileDeleted(account, path);
                } else if (TextUtils.equals(action, "IFileInfoService.MOVE")) {
                    // Move the local saved file along.
                    String path = intent.getStringExtra("IFileInfoService.PATH");
                    String to = intent.getStringExtra("IFileInfoService.NEW_PATH");
                    fileMoved(account, path, to);
                }
                break;
            case MSG_ADD_NEW:
                Holder h = (Holder) msg.obj;
                doPut(h.local, h.remote);
                break;
            case MSG_GET_SHA1:
                Param p = (Param) msg.obj;
                getLocalSha1(p.account, p.path, p.callback);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void addToIndex(String local, String remote) throws RemoteException {
        addLocalIndex(local, remote);
    }

    /**
     * Add local index.
     */
    public void addLocalIndex(String local, String remote) {
        // Hashing happens later on the handler thread, so this returns at once.
        getHandler().obtainMessage(MSG_ADD_NEW, new Holder(local, remote))
                .sendToTarget();
    }

    /**
     * Skips empty paths and files that are missing or are not regular files. Otherwise it updates
     * the record from getByRemote and hashes only when the size or time differs. Example: a stored
     * size of 2048 and time of 50_000 against a file of size 2048 and time 50_900 is within 1000
     * ms, so no hash is made. The record is always marked checked and committed, even when
     * unchanged.
     */
    private void doPut(String local, String remote) {
        if (TextUtils.isEmpty(local) || TextUtils.isEmpty(remote)) {
            return;
        }

        File file = new File(local);
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }

        LocalIndex index = getByRemote(remote);
        boolean change = true;
        long size = file.length();
        long modtime = file.lastModified();
        if (Math.abs(modtime - index.getModTime()) <= 1000
                && index.getSize() == size) {
            change = false;
        }
        if (change) {
            String sha1 = Encode.SHA1Encode(file);
            // An empty hash result keeps the previous sha1, while the size and time are still
            // updated.
            if (!TextUtils.isEmpty(sha1)) {
                index.setSha1(sha1);
            }
            index.setModTime(modtime);
            index.setSize(size);
            index.setPath(local);
        }
        index.setChecked();
        index.commitChange(mResolver);
    }

    /**
     * Reports the sha1 (null when unknown) and a path in the Result bundle; a remote failure is
     * logged, not thrown.
     */
    private void callback(ICallback callback, String account, String path,
            String sha1) {
        if (callback != null) {
            Result res = new Result(account);
            res.setResult(sha1);
            res.getBundle().putString("IFileInfoService.PATH", path);
            try {
                callback.done(res);
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed callback in " + mName, e);
            }
        }
    }

    /**
     * Looks in the cache, then the provider, then makes a fresh unsaved record keyed by remote.
     * The result is never null, and nothing here adds to the cache.
     */
    private LocalIndex getByRemote(String remote) {
        LocalIndex result = mCache.get(remote);
        if (result == null) {
            result = LocalIndex.getByRemote(mResolver, remote);
        }
        if (result == null) {
            result = new LocalIndex();
            result.setRemote(remote);
        }
        return result;
    }

    @Override
    public String fetchSha1(String account, String remote)
            throws RemoteException {
        // Returns the stored sha1 only when the record has a local path and the file still matches
        // it. Otherwise it returns null, and for a changed file it queues a rehash so that a later
        // call can succeed.
        String sha1 = null;
        LocalIndex index = getByRemote(remote);
        if (!TextUtils.isEmpty(index.getPath())) {
            File file = new File(index.getPath());
            if (file.exists() && file.isFile()) {
                boolean change = true;
                long size = file.length();
                long modtime = file.lastModified();
                if (Math.abs(modtime - index.getModTime()) <= 1000
                        && index.getSize() == size) {
                    change = false;
                } else {
                    index.setModTime(modtime);
                    index.setSize(size);
                }

                if (change) {
                    // Recompute the sha1 on the handler thread. The cached record now holds the
                    // new size and time, so it is dropped and doPut compares with the stored row.
                    mCache.remove(remote);
                    getHandler().obtainMessage(MSG_ADD_NEW, new Holder(index.getPath(), remote))
                            .sendToTarget();
                } else {
                    // Caches the matching record so that later lookups skip the provider.
                    mCache.put(remote, index);
                    sha1 = index.getSha1();
                }
            } else {// 删除已经不存在的本地文件记录
                // The record is dropped when its local file is gone, from the cache too.
                LocalIndex.deleteByRemote(mResolver, remote);
                mCache.remove(remote);
            }
        }
        return sha1;
    }

    @Override
    public void getSha1(String account, String path, ICallback callback)
            throws RemoteException {
        getHandler().obtainMessage(MSG_GET_SHA1, new Param(account, path, callback))
                .sendToTarget();
    }

    @Override
    public String find(String account, String sha1) throws RemoteException {
        return find(account, sha1, null);
    }

    /**
     * Reads straight from the provider rather than mCache, rehashes on the handler thread when the
     * size or time changed, then commits and caches the record. On success the callback gets the
     * local path with the sha1; with no record or a missing file it gets the remote path with
     * null.
     */
    private void getLocalSha1(String account, String path, ICallback callback) {
        boolean change = true;

        LocalIndex index = LocalIndex.getByRemote(mResolver, path);
        if (index == null) {
            callback(callback, account, path, null);
        } else {
            File file = new File(index.getPath());
            if (file.exists() && file.isFile()) {
                long size = file.length();
                long modtime = file.lastModified();
                if (Math.abs(modtime - index.getModTime()) <= 1000
                        && index.getSize() == size) {
                    change = false;
                }

                if (change) {
                    // Unlike doPut, this stores an empty hash result as is.
                    String sha1 = Encode.SHA1Encode(file);

                    index.setSha1(sha1);
                    index.setModTime(modtime);
                    index.setSize(size);
                }
                index.setChecked();
                index.commitChange(mResolver);
                mCache.put(path, index);

                callback(callback, account, index.getPath(),
                        index.getSha1());
            } else {
                // The local file no longer exists.
                LocalIndex.deleteByRemote(mResolver, path);
                mCache.remove(path);
                callback(callback, account, path, null);
            }
        }
    }

    /**
     * Deletes records by the absolute form of the given path and evicts each remote path that
     * deleteByRemote returns from the cache.
     */
    private void fileDeleted(String account, String path) {
        File file = new File(path);
        String[] deleted = LocalIndex.deleteByRemote(mResolver, file.getAbsolutePath());
        if (deleted != null) {
            for (String remote : deleted) {
                mCache.remove(remote);
            }
        }
    }

    /**
     * Moves the saved local copy from the old path's save location to the new one when the old
     * copy exists; index records are not touched here.
     */
    private void fileMoved(String account, String path, String to) {
        Config config = ConfigFactory.getConfig(mService);
        File old = config.getSaveFile(account, path);
        if (old != null && old.exists()) {
            File toFile = config.getSaveFile(account, to);

            if (FileUtils.move(old, toFile)) {
            }

        }
    }

    /**
     * Deletes through deleteByRemote with an empty string and evicts every remote path it returns
     * from the cache.
     */
    private void cleanData(String account) {
        for (String remote : LocalIndex.deleteByRemote(mResolver, "")) {
            mCache.remove(remote);
        }
    }

    /**
     * Find the file by sha1.
     */
    public String find(String account, String sha1, String path) {
        // Returns the local path of the first row with this sha1 whose file exists, still matches
        // its stored size and time, and, when path is given, equals path. Returns null for an
        // empty sha1 or when nothing matches.
        if (TextUtils.isEmpty(sha1)) {
            return null;
        }

        Uri uri = LocalIndex.getContentUri();
        String selection = SQLUtility.getSelection("sha1");
        String[] selectionArgs = new String[] {
            sha1
        };

        Cursor c = null;
        String full = null;
        try {
            c = mResolver.query(uri, null, selection, selectionArgs, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                LocalIndex index = new LocalIndex(c);
                String local = index.getPath();
                File file = new File(local);
                if (file.exists() && file.isFile()) {
                    // Stale rows are skipped for this answer and rehashed in the background, so
                    // the same query may succeed later.
                    if (file.length() != index.getSize()
                            || Math.abs(index.getModTime() - file.lastModified()) > 1000) {
                        // Stale record, refresh it in the background.
                        getHandler().obtainMessage(MSG_ADD_NEW, new Holder(local, index.getRemote()))
                                .sendToTarget();
                    } else if (TextUtils.isEmpty(path) || TextUtils.equals(local, path)) {
                        full = local;
                        break;
                    }
                }
                c.moveToNext();
            }
        } finally {
            // Closes the cursor even when iteration throws.
            MoreCloseables.closeQuietly(LOG_TAG, c);
        }
        return full;
    }

}
