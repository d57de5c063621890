/*
 * Checks the quota and membership that MiDriveApi reports for a server filled through
 * MiDriveMaster. It also checks that, with no account, a quota call fails with a MiException that
 * wraps the authentication error. setUp builds a fresh MiDriveApi on the Robolectric application
 * for each test.
 */
package com.android.midrive.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.midrive.DriveTestCase;
import com.xiaomi.drivesdk.MiDriveMaster;
import com.xiaomi.opensdk.exception.AuthenticationException;

import miui.cloud.sync.MiCloudStatusInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The account's quota and membership as the file screen asks MiDriveApi for them.
 */
public class MiDriveApiTest extends DriveTestCase {
    private MiDriveApi mApi;

    @Before
    public void setUp() {
        mApi = new MiDriveApi(RuntimeEnvironment.getApplication());
    }

    @Test
    public void quotaCountsStoredBytesAndVipNameIsServers() throws Exception {
        signIn();
        MiDriveMaster master = MiDriveMaster.getInstance(RuntimeEnvironment.getApplication());
        master.createFile(USER_ID, localFile("a.txt", new byte[300]), "0", "a.txt", null);
        // The two files hold 300 and 4000 bytes, so the used quota must be 300 + 4000 = 4300.
        master.createFile(USER_ID, localFile("b.txt", new byte[4000]), "0", "b.txt", null);

        MiCloudStatusInfo.QuotaInfo quota = mApi.getQuotaInfo(mApi.getUserId());
        assertEquals(4300, quota.getUsed());
        assertTrue(quota.getTotal() > quota.getUsed());
        assertFalse(quota.isSpaceFull());
        // The replacement server names every account's membership "normal".
        assertEquals("normal", mApi.getVipInfo(mApi.getUserId()).vipName);
    }

    @Test
    public void noAccountThrowsMiException() throws Exception {
        // This test never calls signIn(), so getUserId() has no account behind it.
        try {
            mApi.getQuotaInfo(mApi.getUserId());
            fail("quota without an account");
        } catch (MiException e) {
            assertTrue(e.getCause() instanceof AuthenticationException);
            // The missing account must be reported as not retriable.
            assertFalse(e.isRetriable());
        }
    }
}
