/*
 * Lets tests of the file list read the names of the rows the ListView has laid out, wait until an
 * exact list of names is shown, and tap a row by its name. All three use mActivity and mList,
 * which a subclass must assign before calling them. Only child views are read, so a row scrolled
 * out of view counts as absent.
 */
package com.android.midrive.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.activity.MiDriveActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the tests of the file list screen: the shown MiDriveActivity and its list, which the
 * subclass sets up, and the helpers that read and tap the list's rows.
 */
public abstract class FileListTestCase extends DriveTestCase {
    protected MiDriveActivity mActivity;
    protected ListView mList;

    /** Taps the shown row with that name. */
    protected void open(String name) {
        int position = shownNames().indexOf(name);
        // The child index doubles as the adapter position and as the id, which matches only while
        // the list is scrolled to its top.
        mList.performItemClick(mList.getChildAt(position), position, position);
    }

    /** Waits until the list shows these names and its loading spinner is gone. */
    protected void waitForList(String... names) throws Exception {
        List<String> expected = Arrays.asList(names);
        View loading = mActivity.findViewById(R.id.refresh_progress);
        // The spinner is looked up once, and the wait ends only when the names match in order and
        // the spinner is not VISIBLE.
        waitFor("list " + expected, () -> expected.equals(shownNames())
                && loading.getVisibility() != View.VISIBLE);
    }

    /** The names in the list's rows, as shown. */
    protected List<String> shownNames() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < mList.getChildCount(); i++) {
            TextView name = (TextView) mList.getChildAt(i).findViewById(R.id.file_name);
            names.add(name.getText().toString());
        }
        return names;
    }
}
