/*
 * Drives the transfer manager screen against transfer rows that TransportHelper adds the same way
 * the app adds them. Each test signs in and starts the service manager with the network off, so
 * queued uploads wait and their status text stays put until the test changes a row through the
 * helper or the UI. The helpers find a pager page's ListView, find a laid-out row by file name,
 * wait for that row to show a status string, check rows and tap action-mode items. The test works
 * from these helpers and never touches the adapters directly.
 */
package com.android.midrive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.operation.TransportHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The transfer manager (MiDriveActivity on "drive:trans_tab"): its running and finished lists of
 * transfers queued as the app queues them, the row button, the multi-select actions and opening
 * a finished file, against the replacement server.
 */
public class TransFragmentTest extends DriveTestCase {
    private TransportHelper mHelper;

    @Before
    public void setUp() throws Exception {
        // Order matters here. The account must exist before rows are queued for it, and the
        // network is turned off before serviceManager() so that no queued transfer starts.
        signIn();
        setNetwork(-1);
        serviceManager();
        // Past the transfer queues' first second, as a service that has been running a while.
        for (int i = 0; i < 10; i++) {
            pump();
        }
        // Every test queues and changes rows through this helper on the app's resolver, so the
        // lists show the same rows the test writes.
        mHelper = new TransportHelper(mContext.getContentResolver());
    }

    @Test
    public void transferManagerPausesResumesAndDeletesTasks() throws Exception {
        // a and b are uploads with priority -1, while c is queued with priority 0, the immediate
        // kind that the comment below relies on.
        Uri a = mHelper.transport(ACCOUNT_NAME, localFile("a.bin", new byte[4096]).getPath(), "/a.bin", true, -1,
                -1, null);
        Uri b = mHelper.transport(ACCOUNT_NAME, localFile("b.bin", new byte[4096]).getPath(), "/b.bin", true, -1,
                -1, null);
        Uri c = mHelper.transport(ACCOUNT_NAME, localFile("c.bin", new byte[4096]).getPath(), "/c.bin", true, -1,
                0, null);
        Activity activity = openTransferTab();
        ListView transing = list(activity, 0);
        // Waiting for b first also shows that the list has loaded. With no network, a waiting
        // upload shows wait_net.
        waitForRow(transing, "b.bin", R.string.wait_net);

        // A paused immediate (priority 0) task keeps the button that continues it.
        mHelper.setState(c, 2, null, null);
        assertEquals(View.VISIBLE, waitForRow(transing, "c.bin", R.string.paused)
                .findViewById(R.id.operate_btn).getVisibility());

        // The row button pauses a waiting task and continues it again.
        click(waitForRow(transing, "a.bin", R.string.wait_net), R.id.operate_btn);
        // The row is looked up again after each change instead of being reused, because waitForRow
        // returns the view that is laid out at that moment.
        click(waitForRow(transing, "a.bin", R.string.paused), R.id.operate_btn);
        waitForRow(transing, "a.bin", R.string.wait_net);

        // Both selected: pause all, then resume all; then b alone is deleted after the dialog.
        select(transing, "a.bin", "b.bin");
        clickAction(transing, R.id.action_pause);
        waitForRow(transing, "a.bin", R.string.paused);
        waitForRow(transing, "b.bin", R.string.paused);
        // The rows are checked again before resume, so the test does not depend on the earlier
        // checks surviving the pause action.
        select(transing, "a.bin", "b.bin");
        clickAction(transing, R.id.action_resume);
        waitForRow(transing, "a.bin", R.string.wait_net);
        waitForRow(transing, "b.bin", R.string.wait_net);
        select(transing, "b.bin");
        clickAction(transing, R.id.action_delete);
        // Delete asks for confirmation first, and only the positive button of the latest dialog
        // carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Both must be true: the row has left the list and its provider row is gone. count(a) of 1
        // then shows that only the checked task was deleted.
        waitFor("b.bin gone", () -> row(transing, "b.bin") == null && count(b) == 0);
        assertEquals(1, count(a));
    }

    @Test
    public void failedTaskShowsReasonAndRetriesThenOpensWhenFinished() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // With Wi-Fi up the upload starts at once. While the replacement server is busy, that
        // attempt fails and the row shows upload_failed.
        mServer.setBusy(1);
        File local = localFile("c.bin", new byte[4096]);
        mHelper.transport(ACCOUNT_NAME, local.getPath(), "/c.bin", true, -1, -1, null);
        Activity activity = openTransferTab();
        ListView transing = list(activity, 0);

        View failed = waitForRow(transing, "c.bin", R.string.upload_failed);
        ImageView retry = (ImageView) failed.findViewById(R.id.operate_btn);
        // The failed row's button is recognised by the drawable resource it was created from, the
        // retry selector.
        assertEquals(R.drawable.selector_task_retry,
                shadowOf(retry.getDrawable()).getCreatedFromResId());

        // Retried, c finishes and moves to the list of the Finished tab, which opens it.
        mServer.clearBusy();
        // clearBusy comes before the tap, so the retried upload reaches a server that accepts it.
        retry.performClick();
        activity.getActionBar().getTabAt(1).select();
        // Selecting the action bar tab must also move the pager, which the current item confirms.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        ListView finished = list(activity, 1);
        // The finished task has to leave the running list and appear in the finished one.
        waitFor("c.bin finished", () -> row(transing, "c.bin") == null
                && row(finished, "c.bin") != null);
        View row = row(finished, "c.bin");
        // Tapping a finished row starts ACTION_VIEW with a file URI of the local file that was
        // uploaded.
        finished.performItemClick(row, finished.getPositionForView(row), 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(local), open.getData());
    }

    @Test
    public void listLoadsAgainAfterItsLoadWasCancelledByLeavingTheScreen() throws Exception {
        mHelper.transport(ACCOUNT_NAME, localFile("a.bin", new byte[4096]).getPath(), "/a.bin", true,
                -1, -1, null);
        // The lists' first loads are still queued when the screen is left.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        ActivityController<MiDriveActivity> controller = Robolectric.buildActivity(
                MiDriveActivity.class, new Intent(mContext, MiDriveActivity.class)
                        .putExtra(MiDriveActivity.EXTRA_FRAGMENT, FragmentFactory.TAG_TRANS_TAB))
                .setup().pause().stop();
        // runAll runs the first loads only after the activity has been stopped. Passing null then
        // restores the normal executor, so the loads that follow the restart are not held back.
        loads.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);

        controller.restart().resume();
        // a.bin must appear after the restart, so leaving the screen cannot leave the list stuck
        // on the load that ran after stop.
        waitForRow(list(controller.get(), 0), "a.bin", R.string.wait_net);
    }

    @Test
    public void pauseActsOnTheRowsCheckedWhenTheListChangesBeforeItRuns() throws Exception {
        Uri a = mHelper.transport(ACCOUNT_NAME, localFile("a.bin", new byte[4096]).getPath(), "/a.bin", true,
                -1, -1, null);
        mHelper.transport(ACCOUNT_NAME, localFile("b.bin", new byte[4096]).getPath(), "/b.bin", true, -1,
                -1, null);
        ListView transing = list(openTransferTab(), 0);
        waitForRow(transing, "a.bin", R.string.wait_net);
        waitForRow(transing, "b.bin", R.string.wait_net);

        // b's pause waits to run while a leaves the list and b moves up.
        PausedExecutorService work = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(work);
        select(transing, "b.bin");
        // The pause is taken while b is checked at its position below a, and the paused executor
        // keeps that work from running yet.
        clickAction(transing, R.id.action_pause);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // State 5 takes a out of the running list, so b moves up into a's old slot before the
        // pause runs.
        mHelper.setState(a, 5, null, null);
        waitFor("a.bin gone", () -> row(transing, "a.bin") == null);
        work.runAll();
        // b must end up paused, which shows the pause kept to the checked task and did not follow
        // the position it had when it was checked.
        waitForRow(transing, "b.bin", R.string.paused);
    }

    /** Opens the transfer manager as the transfer notification does. */
    private Activity openTransferTab() {
        Intent intent = new Intent(mContext, MiDriveActivity.class)
                .putExtra(MiDriveActivity.EXTRA_FRAGMENT, FragmentFactory.TAG_TRANS_TAB);
        return Robolectric.buildActivity(MiDriveActivity.class, intent).setup().get();
    }

    /** The list of the pager page at position (0 running, 1 finished). */
    private static ListView list(Activity activity, int position) {
        android.app.Fragment tab = activity.getFragmentManager().findFragmentById(R.id.container);
        // The tab fragment sits in R.id.container. Its pages are child fragments tagged as
        // FragmentPagerAdapter tags them, from the pager id and the page position.
        return (ListView) tab.getChildFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.view_pager + ":" + position).getView().findViewById(android.R.id.list);
    }

    /** The shown row with the given file name, after a layout pass; null if there is none. */
    private static View row(ListView list, String name) {
        // Idling first lets pending list changes lay out, so the children reflect the current
        // rows.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.file_name)).getText())) {
                return row;
            }
        }
        return null;
    }

    private View waitForRow(ListView list, String name, int statusId) throws Exception {
        String status = mContext.getString(statusId);
        // Polls until the named row exists and its trans_status text equals the string for
        // statusId. It then returns that row as looked up once more after the wait.
        waitFor(name + " shows " + status, () -> {
            View row = row(list, name);
            return row != null && status.contentEquals(
                    ((TextView) row.findViewById(R.id.trans_status)).getText());
        });
        return row(list, name);
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    /** Checks the named rows, as long presses and taps do; the first starts the action mode. */
    private static void select(ListView list, String... names) {
        for (String name : names) {
            // getPositionForView turns the laid-out row into the adapter position that
            // setItemChecked needs.
            list.setItemChecked(list.getPositionForView(row(list, name)), true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item the selection's action mode shows (on the bar or in its overflow). */
    private static void clickAction(ListView list, int id) throws Exception {
        // The modal action mode is kept in a private AbsListView field. It is read by reflection
        // to get the menu the user would see.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        Menu menu = ((ActionMode) field.get(list)).getMenu();
        // An item that is hidden or disabled for this selection fails the test instead of being
        // run.
        assertTrue(menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
        // performIdentifierAction runs the item as a tap would, through the action mode's
        // callback.
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(Uri row) {
        // A single-row URI yields one row while the task exists and none once it is deleted.
        try (Cursor c = mContext.getContentResolver().query(row, null, null, null, null)) {
            return c.getCount();
        }
    }
}
