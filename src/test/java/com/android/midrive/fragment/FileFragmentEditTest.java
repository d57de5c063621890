/*
 * Covers changes to the drive made from the file list: the options menu's new folder, and rename,
 * select all, delete, copy, move and download in the list's action mode. setUp signs in, switches
 * to Wi-Fi, builds docs/b.txt and a.txt on the server, and starts the activity. The helpers idle
 * the main looper after each step, so that dialogs, menu updates and action mode changes have run
 * before anything is asserted. child and names read the server's state back through
 * MiDriveMaster.getChildren, so each result is checked on the server as well as in the list.
 */
package com.android.midrive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.android.midrive.BroadcastTypeShadow;
import com.android.midrive.DescendantNotifyShadow;
import com.android.midrive.R;
import com.android.midrive.UiProcessShadow;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.provider.transport.TransProvider;
import com.xiaomi.drivesdk.MiDriveMaster;
import com.xiaomi.drivesdk.data.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Changing the drive from the file list of a signed-in account: the menu's new folder and the
 * list's edit mode. The server holds docs/ (with b.txt) and a.txt.
 */
@Config(shadows = {UiProcessShadow.class, BroadcastTypeShadow.class,
        DescendantNotifyShadow.class})
public class FileFragmentEditTest extends FileListTestCase {
    private MiDriveMaster mMaster;
    // Id that createFolder returned for docs; it is the parent of b.txt and the folder that
    // several tests open.
    private String mDocsId;

    @Before
    public void setUp() throws Exception {
        signIn();
        // Downloads wait for Wi-Fi by default.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        mMaster = MiDriveMaster.getInstance(RuntimeEnvironment.getApplication());
        mDocsId = mMaster.createFolder(USER_ID, "0", "docs");
        mMaster.createFile(USER_ID, localFile("b.txt"), mDocsId, "b.txt", null);
        mMaster.createFile(USER_ID, localFile("a.txt"), "0", "a.txt", null);
        mActivity = Robolectric.buildActivity(MiDriveActivity.class).setup().get();
        mList = (ListView) mActivity.findViewById(android.R.id.list);
        waitForList("docs", "a.txt");
    }

    @Test
    public void newFolderFromMenuAppearsOnServerAndInList() throws Exception {
        clickMenu(R.id.new_folder);
        enterName("photos");
        waitForList("docs", "photos", "a.txt");
        // The folder must exist on the server, not only in the list.
        assertNotNull(child("0", "photos"));
    }

    @Test
    public void newFolderNameErrors() throws Exception {
        clickMenu(R.id.new_folder);
        // A name of only spaces is refused with the empty-name toast, and the dialog stays open
        // for another try.
        Dialog dialog = enterName("  ");
        assertToast(R.string.folder_name_empty);
        assertTrue(dialog.isShowing());
        // "a*b" holds a character that the dialog refuses.
        enterName("a*b");
        assertToast(R.string.folder_name_invalid);
        assertTrue(dialog.isShowing());
        // "docs" already exists at the root, so it is refused as a duplicate.
        enterName("docs");
        assertToast(R.string.folder_exist);
        pump();
        // After pump(), the server root must still hold only its first two entries, which shows
        // that none of the three names created anything.
        assertEquals(Arrays.asList("docs", "a.txt"), names(mMaster.getChildren(USER_ID, "0")));
    }

    @Test
    public void renameInEditMode() throws Exception {
        // c.txt gives docs a second name that the first rename can collide with.
        mMaster.createFile(USER_ID, localFile("c.txt"), mDocsId, "c.txt", null);
        open("docs");
        waitForList("b.txt", "c.txt");
        // A name taken in the folder is refused before any request.
        select("b.txt");
        clickAction(R.id.action_rename);
        enterName("c.txt");
        // The refusal shows rename_failed formatted with the old name.
        assertEquals(mActivity.getString(R.string.rename_failed, "b.txt"),
                ShadowToast.getTextOfLatestToast());

        // A fresh selection and rename, this time to a free name.
        select("b.txt");
        clickAction(R.id.action_rename);
        enterName("d.txt");
        waitForList("c.txt", "d.txt");
        assertNotNull(child(mDocsId, "d.txt"));
        // On the server the file now has the new name, and the old name is gone.
        assertNull(child(mDocsId, "b.txt"));
    }

    @Test
    public void selectAllThenDeleteAfterConfirm() throws Exception {
        mMaster.createFile(USER_ID, localFile("c.txt"), mDocsId, "c.txt", null);
        open("docs");
        waitForList("b.txt", "c.txt");
        // Checking one row starts the action mode; selectAll then checks the other row too.
        select("b.txt");
        clickAction(android.R.id.selectAll);
        assertEquals(2, mList.getCheckedItemCount());
        // The title counts the selected items, 2 here, and with every row checked the select-all
        // item offers to deselect all.
        assertEquals(mActivity.getResources().getQuantityString(R.plurals.numSelectedFile, 2, 2),
                actionMode().getTitle());
        assertEquals(mActivity.getString(R.string.action_mode_deselect_all),
                actionMode().getMenu().findItem(android.R.id.selectAll).getTitle());
        clickAction(R.id.action_delete);
        // Delete first asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        waitForList();
        assertTrue(mMaster.getChildren(USER_ID, mDocsId).isEmpty());
    }

    @Test
    public void copyAndMovePasteInAnotherFolder() throws Exception {
        select("a.txt");
        // Copy only marks a.txt; the paste happens later in another folder, through paste_confirm.
        clickAction(R.id.action_copy);
        open("docs");
        waitForList("b.txt");
        clickMenu(R.id.paste_confirm);
        // The test waits until the server holds the copy before it checks the list.
        waitFor("a.txt copied", () -> child(mDocsId, "a.txt") != null);
        waitForList("a.txt", "b.txt");

        select("b.txt");
        clickAction(R.id.action_move);
        // While the move is pending, back returns to the root, and the paste is made there.
        mActivity.onBackPressed();
        waitForList("docs", "a.txt");
        clickMenu(R.id.paste_confirm);
        waitForList("docs", "a.txt", "b.txt");
        // After the move, docs keeps only the copied a.txt, and b.txt now sits at the root.
        assertEquals(Arrays.asList("a.txt"), names(mMaster.getChildren(USER_ID, mDocsId)));
        assertNotNull(child("0", "b.txt"));
    }

    @Test
    public void downloadSelectionToPickedFolder() throws Exception {
        // A new empty folder is returned later as the folder picker's result.
        File folder = mTemp.newFolder("picked");
        select("a.txt");
        clickAction(R.id.action_download);
        // Download first asks for a target folder, through an activity started for a result.
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("miui.intent.action.PICK_FOLDER", pick.getAction());
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(folder)));
        File target = new File(folder, "a.txt");
        // The test expects the server's a.txt to hold its own name as text, so the finished file
        // must contain exactly "a.txt".
        waitFor("a.txt downloaded", () -> target.exists()
                && "a.txt".equals(new String(Files.readAllBytes(target.toPath()), "UTF-8")));
        try (Cursor c = mActivity.getContentResolver().query(TransProvider.getContentUri(),
                null, null, null, null)) {
            // Exactly one transfer row is expected, and its local path is the downloaded file.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(target.getPath(), new TransItem(c).getLocal());
        }
    }

    /** Taps an item of the options menu, which must be shown. */
    private void clickMenu(int id) {
        // Idles first so that pending menu updates have run, then builds a fresh RoboMenu and runs
        // create and prepare as the framework would. That way the visibility check reflects the
        // current state, and clicking a hidden item fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertTrue(menu.findItem(id).isVisible());
        shadowOf(mActivity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the named rows, as long presses and taps do; the first starts the action mode. */
    private void select(String... names) {
        for (String name : names) {
            // The position is the row's index among shownNames(), the names the list shows now; a
            // name that is not shown gives -1.
            mList.setItemChecked(shownNames().indexOf(name), true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the list's action mode, as its button or overflow entry does. */
    private void clickAction(int id) {
        ActionMode mode = actionMode();
        // A disabled action fails the test here instead of doing nothing.
        assertTrue(mode.getMenu().findItem(id).isEnabled());
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActionMode actionMode() {
        // Reads the private mChoiceActionMode field of the list, where the mode started by
        // checking rows is kept.
        return ReflectionHelpers.getField(mList, "mChoiceActionMode");
    }

    /** Types the name into the shown name dialog and taps OK. */
    private Dialog enterName(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog must be the name dialog, with its EditText at R.id.text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so that the caller can check the dialog is still open after an error.
        return dialog;
    }

    private void assertToast(int id) {
        assertEquals(mActivity.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private MetaData child(String folderId, String name) throws Exception {
        // Linear search over the folder's children; it returns null when no child has that name.
        for (MetaData m : mMaster.getChildren(USER_ID, folderId)) {
            if (name.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    private static List<String> names(List<MetaData> children) {
        // Keeps the server's order, so callers can compare against an ordered list.
        List<String> names = new ArrayList<String>();
        for (MetaData m : children) {
            names.add(m.name);
        }
        return names;
    }
}
