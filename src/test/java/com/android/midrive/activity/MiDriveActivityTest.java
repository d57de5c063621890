/*
 * Covers the activity's start and its back handling under Robolectric. Each test prepares the
 * account and the server through DriveTestCase and MiDriveMaster, builds the activity through
 * setup(), and then inspects the fragment in R.id.container. The listing test polls rather than
 * asserting at once, because the rows reach the list asynchronously after the start.
 */
package com.android.midrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.UiProcessShadow;
import com.android.midrive.fragment.FileFragment;
import com.android.midrive.fragment.LoginFragment;
import com.xiaomi.drivesdk.MiDriveMaster;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: without an account the login screen, with one the file list of the server's root;
 * back at the root leaves.
 */
@Config(shadows = UiProcessShadow.class)
public class MiDriveActivityTest extends DriveTestCase {

    @Test
    public void startWithoutAccountShowsLogin() {
        // No signIn() is called, so the activity starts without an account.
        MiDriveActivity activity = launch();
        assertTrue(content(activity) instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forward_login).getVisibility());
    }

    @Test
    public void startSignedInListsServerRoot() throws Exception {
        signIn();
        // The folder is created under parent "0", the id the tests use as the server root, before
        // the activity starts, so that the first listing already holds it.
        MiDriveMaster.getInstance(RuntimeEnvironment.getApplication())
                .createFolder(USER_ID, "0", "docs");
        MiDriveActivity activity = launch();
        assertTrue(content(activity) instanceof FileFragment);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Polls until the list holds exactly one row whose file_name is "docs"; a check made at
        // once could run before the listing arrives.
        waitFor("docs listed", () -> list.getChildCount() == 1 && "docs".equals(((TextView) list
                .getChildAt(0).findViewById(R.id.file_name)).getText().toString()));
    }

    @Test
    public void backAtRootFinishes() throws Exception {
        signIn();
        MiDriveActivity activity = launch();
        // At the root there is no parent folder to go up to, so back must finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Starts the activity (DriveTestCase has brought the provider's process up). */
    private MiDriveActivity launch() {
        return Robolectric.buildActivity(MiDriveActivity.class).setup().get();
    }

    private static Fragment content(MiDriveActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }
}
