/*
 * Checks the ongoing-transfers notification that TaskIntentService posts and keeps up to date. The
 * test builds the service itself and overrides pump(), so that each TaskIntentService start the
 * app queues reaches it, while MiDriveService starts go to service(). With no network the two
 * uploads stay running, so the notification text follows the number of rows until their states are
 * set to deleted. Opening the notification's content intent must show the transfer tab.
 */
package com.android.midrive.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.fragment.TransTabFragment;
import com.android.midrive.operation.TransportHelper;
import com.android.midrive.service.MiDriveService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The running-transfers notification: started after tasks are added, kept up to date by the
 * transfer state broadcasts TaskReceiver hands on, and opening the transfer manager.
 */
public class TaskIntentServiceTest extends DriveTestCase {
    /**
     * The id under which the notification is looked up in the shadow NotificationManager.
     */
    private static final int NOTIFICATION_ID = 1801;

    private TaskIntentService mTaskService;
    /**
     * Each delivered start gets a fresh, increasing start id, as Android gives them.
     */
    private int mStartId;

    @Before
    public void setUp() throws Exception {
        signIn();
        // No network, so queued tasks wait.
        setNetwork(-1);
        // Created with no start. Starts reach this service only through pump().
        mTaskService = Robolectric.buildService(TaskIntentService.class).create().get();
        serviceManager();
    }

    @After
    public void stopServices() throws Exception {
        // onDestroy is called by hand because the test, not a controller, holds the service.
        mTaskService.onDestroy();
    }

    /**
     * Also hands the queued starts of TaskIntentService to it, as Android would; the harness
     * delivers only MiDriveService's.
     */
    @Override
    protected void pump() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // The loop drains every queued start, including any queued by the starts it delivers,
        // before the base pump runs.
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (TaskIntentService.class.getName().equals(name)) {
                mTaskService.onStartCommand(intent, 0, ++mStartId);
            } else if (MiDriveService.class.getName().equals(name)) {
                // MiDriveService's starts are given start id 0 each time.
                service().onStartCommand(intent, 0, 0);
            }
        }
        super.pump();
    }

    @Test
    public void notificationCountsRunningTransfersAndOpensTransferTab() throws Exception {
        TransportHelper helper = new TransportHelper(mContext.getContentResolver());
        Uri a = helper.transport(ACCOUNT_NAME, localFile("a.bin", new byte[4096]).getPath(), "/a.bin", true, -1,
                -1, null);
        Uri b = helper.transport(ACCOUNT_NAME, localFile("b.bin", new byte[4096]).getPath(), "/b.bin", true, -1,
                -1, null);
        // What the file list sends once tasks are added.
        mContext.startService(new Intent(mContext, TaskIntentService.class)
                .putExtra(TaskIntentService.EXTRA_ADD_TASK, true)
                .putExtra("account", ACCOUNT_NAME));
        // Two waiting uploads select the plural string for 2, and the wait polls until the
        // notification text matches it exactly.
        waitForText(2);
        assertEquals(mContext.getString(R.string.trans_task),
                notification().extras.getString(Notification.EXTRA_TITLE));

        // The activity is built from the saved intent of the content PendingIntent, just as
        // tapping the notification would start it.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(MiDriveActivity.class, open).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container)
                instanceof TransTabFragment);

        // Deleted tasks (state 5) reach the service through TaskReceiver; at 0 the notification
        // goes.
        helper.setState(a, 5, null, null);
        waitForText(1);
        helper.setState(b, 5, null, null);
        waitFor("notification cancelled", () -> notification() == null);
    }

    private void waitForText(int count) throws Exception {
        // getQuantityString picks the plural form for count and formats count into it, so counts 1
        // and 2 are compared against different texts.
        String running = mContext.getResources().getQuantityString(R.plurals.des_running_trans,
                count, count);
        waitFor("notification: " + running, () -> notification() != null
                && running.equals(notification().extras.getString(Notification.EXTRA_TEXT)));
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under that id or it was cancelled, which the final wait
        // relies on.
        return shadowOf(nm).getNotification(NOTIFICATION_ID);
    }
}
