/*
 * Keeps one ongoing transfer notification in step with the transfer provider, and counts finished
 * file downloads per account. Add and init intents only refresh the notification. State intents
 * forwarded by TaskReceiver may first bump the counter, then refresh. Each refresh counts waiting,
 * running and paused file transfers, then posts or cancels the notification under one fixed id, so
 * later posts replace earlier ones.
 */
package com.android.midrive.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.midrive.R;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransReq;
import com.android.midrive.service.impl.trans.ITranServDef;
import com.android.midrive.util.Preferences;

public class TaskIntentService extends IntentService implements ITranServDef,
        ITransDef {
    /**
     * showNotification and cancelNotification both use this id and are public static, so code
     * outside the service can post or clear the same notification.
     */
    private static final int ID_TRANS_NOTIFICATOIN = 1801;

    public static final String KEY_FINISH_NUM = "key_finish_num";
    public static final String EXTRA_ADD_TASK = "add_task";
    public static final String EXTRA_INIT_TASK_NOTIFICATION = "init_task_notification";

    public TaskIntentService() {
        super("TaskIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an account no per-account preference or query can be built, so the intent is
        // dropped.
        String account = intent.getStringExtra("account");
        if (TextUtils.isEmpty(account)) {
            return;
        }

        boolean add = intent.getBooleanExtra(EXTRA_ADD_TASK, false);
        boolean initNotification = intent.getBooleanExtra(
                EXTRA_INIT_TASK_NOTIFICATION, false);
        // The add and init flags take precedence; only when both are false is the intent treated
        // as a state change.
        if (add || initNotification) {
            updateNotification(this, account);
        } else {
            onChecked(this, intent, account);
        }
    }

    private void onChecked(Context c, Intent intent, String account) {
        // States other than the three handled cases leave both the counter and the notification
        // unchanged.
        int curState = intent.getIntExtra("extra_state", -1);
        switch (curState) {
            case STATE_COMPLETED:
                Uri relUri = intent.getParcelableExtra("extra_uri");
                onCompleted(c, account, relUri);
                // fall through to refresh the notification

            case STATE_FAILED:
            case STATE_DELETED:
                updateNotification(c, account);
                break;
        }
    }

    private void onCompleted(Context c, String account, Uri relUri) {
        // Only a download of type FILE_TYPE_FILE counts; uploads and other file types leave the
        // total alone. For example, a stored total of 3 becomes 4 after one finished file
        // download.
        boolean downloaded = (TransReq.parserType(relUri) == TYPE_DOWNLOAD);
        boolean isFile = (TransReq.parserFileType(relUri) == FILE_TYPE_FILE);

        if (downloaded && isFile) {
            Preferences p = Preferences.getById(c, account);
            int num = p.getInt(KEY_FINISH_NUM, 0);
            p.edit().putInt(KEY_FINISH_NUM, ++num).commit();
        }
    }

    private void updateNotification(Context c, String account) {
        Cursor cursor = null;
        try {
            // Counts only file-type entries that are waiting, running or paused, so finished,
            // failed and deleted transfers no longer keep the notification alive.
            Uri uri = TransReq.generateNoPathUri(account, -1, FILE_TYPE_FILE,
                    new int[] {
                            STATE_WAITING, STATE_RUNNING, STATE_PAUSED
                    }, null, null);
            cursor = c.getContentResolver().query(uri,
                    new String[] {
                        "count(*)"
                    }, null,
                    null, null);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            if (count > 0) {
                String title = c.getString(R.string.trans_task);
                // count is passed both to pick the plural form and as the format argument, so 2
                // pending transfers give the plural text formatted with 2.
                String info = c.getResources().getQuantityString(
                        R.plurals.des_running_trans, count, count);

                Intent pending = new Intent(c, MiDriveActivity.class);
                pending.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pending.putExtra("extra_fragment", "drive:trans_tab");

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras, rather than creating a new one on each refresh.
                PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
                        pending, PendingIntent.FLAG_UPDATE_CURRENT);
                showNotification(c, title, info, pendingIntent);
            } else {
                cancelNotification(c);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ID_TRANS_NOTIFICATOIN);
    }

    public static void showNotification(Context context, String title,
            String info, PendingIntent pendingIntent) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.midrive_icon);
        builder.setContentTitle(title);
        builder.setContentText(info);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ID_TRANS_NOTIFICATOIN, builder.build());
    }
}
