/*
 * Drives the login screen's sign-in button and checks which fragment ends up in the activity's
 * container. With sign-in shadowed and the network up, a tap leads to FileFragment and stores the
 * shadow's account name. With no network, a toast appears and LoginFragment stays.
 */
package com.android.midrive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.SignInShadow;
import com.android.midrive.UiProcessShadow;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.api.MiDriveApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in from the login screen through the account service's sign-in (SignInShadow).
 */
@Config(shadows = {SignInShadow.class, UiProcessShadow.class})
public class LoginFragmentTest extends DriveTestCase {
    private MiDriveActivity mActivity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the first screen is already in R.id.container
        // when each test starts.
        mActivity = Robolectric.buildActivity(MiDriveActivity.class).setup().get();
    }

    @Test
    public void signInMovesToFileList() throws Exception {
        mActivity.findViewById(R.id.forward_login).performClick();
        waitFor("file list", () -> content() instanceof FileFragment);
        assertEquals(SignInShadow.ACCOUNT_NAME, new MiDriveApi(mActivity).getAccountName());
    }

    @Test
    public void signInWithoutNetworkSaysSo() {
        setNetwork(-1);
        mActivity.findViewById(R.id.forward_login).performClick();
        // Idling the main looper runs the work the click posted, so the toast exists before it is
        // read. This test relies on the no-network path completing within that idle rather than
        // using waitFor.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(content() instanceof LoginFragment);
    }

    // The fragment now in R.id.container, which is the screen being shown.
    private Fragment content() {
        return mActivity.getFragmentManager().findFragmentById(R.id.container);
    }
}
