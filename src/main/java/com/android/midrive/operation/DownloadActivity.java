/*
 * Queues download transfers in the transfer provider for a list of remote paths and reports how
 * many new tasks were inserted. A caller builds the launch intent with getOperationIntent.
 * onCreate reads its extras into fields and starts a background task that runs doDownload. The
 * task's result reaches onFinished on the main thread, which sets the activity result and closes
 * the activity. doDownload merges with unfinished downloads already in the provider: matching
 * source and target pairs are rescheduled in place, and only the rest are bulk inserted.
 */
package com.android.midrive.operation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.midrive.activity.BaseActivity;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.provider.transport.TransProvider;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {
    private static final String LOG_TAG = "DownloadActivity";

    /**
     * An AsyncTask instance can be executed only once; onCreate starts it a single time per
     * activity instance.
     */
    private AsyncTask<String, Integer, Integer> mDownloadTask = new AsyncTask<String, Integer, Integer>() {
        @Override
        protected Integer doInBackground(String... params) {
            return doDownload();
        }

        @Override
        protected void onPostExecute(Integer result) {
            DownloadActivity.this.onFinished(result);
        }
    };

    private ArrayList<String> mPaths;
    private int mNetType;
    private String mDestFolder;

    private int mPriority;
    private String mExtra;

    /**
     * Rejects a null or empty path list and any net type other than all or Wi-Fi. The extra is
     * added only when non-empty, so an empty string reads back as null.
     */
    public static Intent getOperationIntent(Context context,
            ArrayList<String> paths, String destFolder, int netType,
            String extra) {
        if (paths == null || paths.size() == 0) {
            throw new NullPointerException("Download paths can't be empty");
        }

        switch (netType) {
            case ITransDef.NET_TYPE_ALL:
            case ITransDef.NET_TYPE_WIFI:
                Intent intent = new Intent(context, DownloadActivity.class);
                intent.putExtra("extra_net_type", netType);
                intent.putExtra("extra_paths", paths);
                intent.putExtra("extra_dest_path", destFolder);
                if (!TextUtils.isEmpty(extra)) {
                    intent.putExtra("extra_trans_extra", extra);
                }
                return intent;
            default:
                throw new IllegalArgumentException("NetType is illegal");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mPaths = intent.getStringArrayListExtra("extra_paths");
        // A missing net type defaults to Wi-Fi only.
        mNetType = intent.getIntExtra("extra_net_type", ITransDef.NET_TYPE_WIFI);
        mDestFolder = intent.getStringExtra("extra_dest_path");

        // The two fields are used inner.
        mPriority = intent.getIntExtra("extra_priority", ITransDef.PRIORITY_NORMAL);
        mExtra = intent.getStringExtra("extra_trans_extra");

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting on the default serial queue.
        mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[0]);
    }

    private void onFinished(int count) {
        Intent intent = new Intent();
        // count is the number of rows inserted; rescheduled existing tasks are not included.
        intent.putExtra("extra_task_count", count);
        setResult(RESULT_OK, intent);

        finish();
    }

    private int doDownload() {
        ContentResolver resolver = getContentResolver();

        // Generate the Hash of exist ones.
        SparseArray<TransItem> existItems = new SparseArray<TransItem>();
        // Selects every download row whose state is neither completed nor deleted.
        String typeExp = SQLUtility.equals("type", String.valueOf(ITransDef.TYPE_DOWNLOAD));
        String stateExp = SQLUtility.getSelectionWithTemplate(
                "%s NOT IN ( %s )", "state",
                SQLUtility.genInValue(ITransDef.STATE_COMPLETED, ITransDef.STATE_DELETED));
        String selection = SQLUtility.and(typeExp, stateExp);

        Cursor cursor = resolver.query(TransProvider.getContentUri(),
                new String[] {
                        "_id", "state",
                        "net_type", "_from",
                        "_to", "extras", "priority"
                }, selection, null, null);
        while (cursor.moveToNext()) {
            TransItem item = new TransItem(cursor);
            // Rows are keyed by the hash of from and to joined by a colon, such as
            // /a/b.txt:/sdcard/dl/b.txt. A later row with the same key replaces an earlier one.
            int code = new StringBuffer().append(item.getString("_from"))
                    .append(":").append(item.getString("_to")).toString()
                    .hashCode();
            existItems.put(code, item);
        }
        MoreCloseables.closeQuietly(LOG_TAG, cursor);

        // Insert and filter the ones to update.
        ContentValues[] values = createTransItems();
        ArrayList<ContentValues> inserItems = new ArrayList<ContentValues>() ;

        // If some task already exist, we just reschedule it.
        int count = values.length;
        // With no unfinished downloads the loop is skipped, and every created value is inserted.
        if (existItems.size() > 0) {
            for (int i = 0; i < count; i++) {
                ContentValues value = values[i];
                int code = new StringBuffer().append(value.getAsString("_from"))
                        .append(":").append(value.getAsString("_to"))
                        .toString().hashCode();
                TransItem item = existItems.get(code);
                if (item != null) {
                    item.setInt("net_type", mNetType);
                    
                    // An empty string rather than null overwrites any old extras on the reused
                    // row. This also changes mExtra for the items that follow.
                    if(mExtra == null){
                        mExtra = "";
                    }
                    item.setString("extras", mExtra);

                    // Skip the item of no priority.
                    if (item.getInt("priority") != ITransDef.PRIORITY_IMMEDIATELY) {
                        item.setInt("priority", mPriority);
                    }
                    // A running task is left running; a task in any other state is asked to move
                    // back to waiting through dest_state.
                    if (item.getInt("state") != ITransDef.STATE_RUNNING) {
                        item.setInt("dest_state", ITransDef.STATE_WAITING);
                    }

                    // An update is sent only when the item reports changed fields, and only those
                    // uncommitted values are written.
                    if (item.needCommitChange()) {
                        ContentValues changeValue = item
                                .getUncommitedValues(false);
                        resolver.update(item.getUri(), changeValue, null, null);
                    }
                } else {
                    inserItems.add(value);
                }
            }
            
            // values is replaced by the unmatched entries. If every path matched an existing task,
            // nothing is inserted and 0 is returned.
            values = new ContentValues[inserItems.size()] ;
            inserItems.toArray(values) ;
        }

        // Insert the new ones.
        count = 0;
        if (values.length > 0) {
            count = getContentResolver().bulkInsert(
                    TransProvider.getContentUri(), values);
        }
        return count;
    }

    private ContentValues[] createTransItems() {
        int count = mPaths.size();
        String account = getAccount();

        ContentValues[] values = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            String from = mPaths.get(i);

            ContentValues c = new ContentValues();
            c.put("account", account);
            c.put("type", ITransDef.TYPE_DOWNLOAD);

            // Init the from and to path
            c.put("_from", from);
            // The target keeps the source file name under the destination folder, so /a/b.txt with
            // folder /sdcard/dl becomes /sdcard/dl/b.txt.
            String name = new File(from).getName();
            c.put("_to",
                    new File(mDestFolder, name).getAbsolutePath());

            // Init other fields
            if (mNetType != -1) {
                // A net type or priority of -1 leaves that column unset on the new row.
                c.put("net_type", mNetType);
            }
            if (mPriority != -1) {
                c.put("priority", mPriority);
            }
            if (!TextUtils.isEmpty(mExtra)) {
                c.put("extras", mExtra);
            }

            values[i] = c;
        }
        return values;
    }
}
