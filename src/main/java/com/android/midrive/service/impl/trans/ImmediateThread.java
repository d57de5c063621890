/*
 * Download-only variant of ExecuteThread for one item that skips the prepare stage. Before
 * transferring, it fetches the remote metadata itself and fills file_type, total_size, sha1 and
 * _prepared on the item. It then runs the normal download. Cancelling it makes the execute queue
 * requery.
 */
package com.android.midrive.service.impl.trans;

import com.android.midrive.api.MiDriveApi;
import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.service.MiDriveService;

public class ImmediateThread extends ExecuteThread {

    public ImmediateThread(MiDriveService service, TransItem item) {
        super(service, item);
        if (item.isUpload()) {
            throw new IllegalArgumentException("Immediate Thread can only run download task!");
        }
    }

    @Override
    protected void onProcess() throws Exception {
        // Must run first: download reads sha1 to find a local copy, and isNoSpace reads
        // total_size.
        prepare();
        super.onProcess();
    }

    @Override
    protected void onReset() {
        super.onReset();
    }

    @Override
    protected void onCancel() {
        mTransportService.getExecuteQueue().requery();
    }

    private void prepare() throws Exception {
        MiDriveApi api = getApi();
        MiDriveFile info = metadata(api, mFrom);
        if (info == null) {
            throw new Exception("target don't exist!");
        } else if (info.isFile()) {
            mItem.setInt("file_type", FILE_TYPE_FILE);
            mItem.setLong("total_size", info.size);
            mItem.setString("sha1", info.sha1);
            mItem.setInt("_prepared", 1);
        } else {
            throw new IllegalArgumentException("Immediate Thread can not download folder");
        }
    }
}
