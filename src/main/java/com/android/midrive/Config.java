/*
 * Resolves where per-account files live on external storage and builds intent action names from a
 * subclass-supplied prefix. getStoreRoot asks getLocalFileRoot once, falls back to the app's
 * external data directory when that is empty, creates the directory if missing and caches it.
 * getSaveFile nests account and path under that cached root, so overriding getLocalFileRoot moves
 * every saved file.
 */
package com.android.midrive;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.util.FileUtils;

import java.io.File;

public abstract class Config {

    private static final String LOG_TAG = "Config";

    private static final String ACTION_EMPTY = "EMPTY";

    protected final Context mContext;

    /**
     * Null until the first getStoreRoot call; after that it is never reset, so later changes to
     * getLocalFileRoot have no effect.
     */
    private File mStoreRoot;

    public Config(Context context) {
        mStoreRoot = null;
        mContext = context;
    }

    public abstract String getActionPrefix();

    public String getLocalFileRoot() {
        return FileUtils.getExternalDataDir(mContext, false).toString();
    }

    final public File getStoreRoot() {
        if (mStoreRoot != null) {
            return mStoreRoot;
        }

        String storeRoot = getLocalFileRoot();
        File storePath;
        if (TextUtils.isEmpty(storeRoot)) {
            Log.w(LOG_TAG, "Store path from Appliction is empty, reset to default.");
            storePath = FileUtils.getExternalDataDir(mContext, false);
        } else {
            storePath = new File(storeRoot);
        }

        if (!storePath.exists()) {
            storePath.mkdirs();
        }

        mStoreRoot = storePath;

        return mStoreRoot;
    }

    /**
     * Returns null for an empty account. For account "alice" and path "docs/a.txt" the result is
     * root/alice/docs/a.txt, while an empty path or "/" gives root/alice. Only the root directory
     * is created here.
     */
    public final File getSaveFile(String account, String path) {
        File saveFile = null;
        if (!TextUtils.isEmpty(account)) {
            saveFile = new File(getStoreRoot(), account);

            if (!TextUtils.isEmpty(path) && !path.equals("/")) {
                saveFile = new File(saveFile, path);
            }
        }
        return saveFile;
    }

    /**
     * With prefix "com.android.midrive", name "SYNC" gives "com.android.midrive.SYNC" and a null
     * or empty name gives "com.android.midrive.EMPTY".
     */
    public final String getAction(String name) {
        String post = name;
        if (TextUtils.isEmpty(name)) {
            post = ACTION_EMPTY;
        }
        return getActionPrefix() + "." + post;
    }
}
