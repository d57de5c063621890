/*
 * Checks the two-pane start on a pad. The tablet property is set before each test and cleared
 * after it, so it is already in place when the test body signs in and builds the activity through
 * setup(). The test then reads which fragments fill the side pane and the main container, and what
 * the action bar's custom path view shows at the server root.
 */
package com.android.midrive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.UiProcessShadow;
import com.android.midrive.fragment.CategoryFragment;
import com.android.midrive.fragment.FileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The start on a pad. miui.os.Build reads "midrive.tablet" once, when it is loaded; listing its
 * package as instrumented gives this class a Robolectric sandbox of its own, where Build is loaded
 * first by this test, after the property is set.
 */
@Config(shadows = UiProcessShadow.class, instrumentedPackages = "miui.os")
public class MiDriveActivityPadTest extends DriveTestCase {

    @Before
    public void setTablet() {
        // Set in a @Before so that it is in place before the test body builds the activity and so
        // loads the pad build class.
        System.setProperty("midrive.tablet", "true");
    }

    @After
    public void clearTablet() {
        // Cleared after each test so that later tests in the same JVM do not read the property and
        // start as a pad.
        System.clearProperty("midrive.tablet");
    }

    @Test
    public void padStartShowsCategoryPaneBesideFileList() {
        signIn();
        MiDriveActivity activity = Robolectric.buildActivity(MiDriveActivity.class).setup().get();
        Fragment category = activity.getFragmentManager().findFragmentById(R.id.category_fragment);
        assertTrue(category instanceof CategoryFragment);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container)
                instanceof FileFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_midrive).getVisibility());
        // The path bar sits in the action bar; the list's own one is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.navi_bar).getVisibility());
        // At the root this custom view shows only the root label "Drive", and its container of
        // folder entries is empty.
        View bar = activity.getActionBar().getCustomView();
        assertEquals("Drive", ((TextView) bar.findViewById(R.id.first_path)).getText().toString());
        assertEquals(0, ((ViewGroup) bar.findViewById(R.id.scroll_container)).getChildCount());
    }
}
