/*
 * Resolves what each queued item is before it can be transferred, then hands files on to the
 * execute queue. Uploads inspect the local path, and downloads ask the remote side for metadata. A
 * folder is created at the destination, its child names are registered as new items through
 * TransProvider, and the folder item itself is marked completed. A file gets its size and SHA-1
 * and is added to the execute queue in order. Errors listed in RETRY_ERROR rerun innerRun instead
 * of failing the item.
 */
package com.android.midrive.service.impl.trans;

import android.util.Log;

import com.android.midrive.api.MiDriveApi;
import com.android.midrive.api.MiException;
import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.transport.TransProvider;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.impl.TransportService;
import com.android.midrive.util.Encode;
import com.android.midrive.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrepareThread extends AbsThread {

    private static final String LOG_TAG = "PrepareThread";
    private static final String THREAD_NAME = "TransPrepareThread - #";
    private static int sCount = 0;
    /**
     * Codes for which onError calls innerRun again instead of marking the item failed.
     */
    private static final Set<Integer> RETRY_ERROR = new HashSet<Integer>();
    static {
        RETRY_ERROR.add(504110);
        RETRY_ERROR.add(504111);
        RETRY_ERROR.add(504113);
        RETRY_ERROR.add(504400);
    }
    private MiDriveApi mApi = null;
    private File mFile = null;

    public PrepareThread(MiDriveService service, TransportQueue queue) {
        super(service, queue);
        setName(THREAD_NAME + sCount++);
    }

    @Override
    protected final int getInitState() {
        return -1;
    }

    @Override
    protected void onProcess() throws Exception {
        if (isUpload) {
            upload();
        } else {
            download();
        }
    }

    @Override
    protected void onSuccess() {
        // _prepared is set for both kinds, but only folders finish here; files still wait for the
        // execute stage.
        mItem.setInt("_prepared", 1);
        if (mItem.isDirectory()) {
            mItem.setInt("state", STATE_COMPLETED);
        }
        commitChange();
        // Only files are queued for transfer, because a folder's contents arrive as separate child
        // items.
        if (mItem.isFile()) {
            mTransportService.getExecuteQueue().addByOrder(mItem);
        }
    }

    @Override
    protected void onError(Throwable t, TransportService.Wait wait) {
        int error = getError(t);
        if (RETRY_ERROR.contains(Integer.valueOf(error))) {
            // Retries happen within the same call to onError.
            super.innerRun();
        } else {
            mItem.setInt("state", STATE_FAILED);
            mItem.setInt("error", error);
            commitChange();
        }
    }

    @Override
    public void recycleAll() {
        Log.d(LOG_TAG, getName() + " recycleAll");
        mApi = null;
        mFile = null;
        System.gc();
    }

    private void upload() throws Exception {
        if (mApi == null) {
            mApi = getApi();
        }
        mFile = new File(mFrom.intern());
        if (mFile.isDirectory()) {
            mItem.setInt("file_type", FILE_TYPE_FOLDER);
            mkdirs(mApi, mTo.intern());
            // File.list returns bare names, not paths, and returns null if the directory cannot be
            // read, in which case no children are added.
            String[] childs = mFile.list();
            if (childs != null && childs.length > 0) {
                TransProvider.callAddChilds(mResolver, mId, childs);
            }
        } else if (mFile.isFile()) {
            mItem.setInt("file_type", FILE_TYPE_FILE);
            mItem.setLong("total_size", mFile.length());
            // Hashing reads the whole local file, so large uploads spend time here before
            // queueing.
            mItem.setString("sha1", Encode.SHA1Encode(mFile));
        } else {
            mFile = null;
            throw new Exception("target is not a file or a folder!");
        }
        mFile = null;
    }

    private void download() throws Exception {
        if (mApi == null) {
            mApi = getApi();
        }
        MiDriveFile info = metadata(mApi, mFrom.intern());
        if (info == null) {
            throw new Exception("target don't exist!");
        } else if (info.isDirectory()) {
            mItem.setInt("file_type", FILE_TYPE_FOLDER);
            // The local folder must exist before its children are registered; if it cannot be
            // created, the item fails with 403000.
            if (FileUtils.mkdirs(mTo.intern())) {
                String[] names = childNames(mApi, mFrom.intern());
                if (names != null && names.length > 0) {
                    TransProvider.callAddChilds(mResolver, mId, names);
                }
            } else {
                throw new MiException(403000);
            }
        } else if (info.isFile()) {
            mItem.setInt("file_type", FILE_TYPE_FILE);
            mItem.setLong("total_size", info.size);
            mItem.setString("sha1", info.sha1);
        } else {
            throw new Exception("target is not a file or a folder!");
        }
    }

    private static String[] getChilds(MiDriveFile info) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; info.getChildren() != null && i < info.getChildren().size(); i++) {
            names.add(info.getChildren().get(i).name);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Private and static, so ExecuteThread's overridable mapping is not used here. An IOException
     * maps to 403000, a MiException keeps its code, and anything else gives -1.
     */
    private static int getError(Throwable t) {
        int error = -1;
        if (t instanceof IOException) {
            error = 403000;
        } else if (t instanceof MiException) {
            error = ((MiException) t).getErrorCode();
        }
        return error;
    }
}
