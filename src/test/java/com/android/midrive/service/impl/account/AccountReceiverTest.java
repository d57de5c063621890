package com.android.midrive.service.impl.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.fragment.FragmentFactory;
import com.android.midrive.fragment.LoginFragment;
import com.android.midrive.operation.TransportHelper;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.local.LocalIndex;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.aidl.ILocalIndexService;
import com.android.midrive.util.Preferences;
import com.xiaomi.drivesdk.MiDriveMaster;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Removal of the signed-in account, as the account service announces it: the service drops the
 * synced files, sync state and local index of downloads, puts interrupted transfers back to
 * waiting, and the open screen returns to login.
 */
public class AccountReceiverTest extends DriveTestCase {

    @Test
    public void removedAccountClearsDataAndShowsLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        signIn();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, MiDriveService.class);
        shadowOf(am).setServices(Collections.singletonList(info));
        File local = new File(mTemp.newFolder(), "kept.bin");
        Files.write(local.toPath(), new byte[1024]);
        MiDriveMaster.getInstance(context).createFile(USER_ID, local, "0", "kept.bin", null);
        Activity activity = Robolectric.buildActivity(MiDriveActivity.class, new Intent(context,
                MiDriveActivity.class).putExtra(MiDriveActivity.EXTRA_FRAGMENT,
                FragmentFactory.TAG_TRANS_TAB)).setup().get();

        // The network coming up syncs the account's files into the file database.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Uri kept = FileReq.generateAllUri("/kept.bin", 0, 0, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false, false);
        waitFor("kept.bin synced", () -> count(resolver, kept) == 1);
        Preferences prefs = Preferences.getPreferences(context, "file_info_serv");
        assertEquals(ACCOUNT_NAME, prefs.getString("synced_account", null));

        // A finished download indexes its saved copy.
        ILocalIndexService index = serviceManager().getService(ILocalIndexService.class);
        index.addToIndex(local.getPath(), "/kept.bin");
        waitFor("kept.bin indexed", () -> index.fetchSha1(ACCOUNT_NAME, "/kept.bin") != null);
        String sha1 = index.fetchSha1(ACCOUNT_NAME, "/kept.bin");
        assertEquals(local.getPath(), index.find(ACCOUNT_NAME, sha1));

        // A transfer cut off while running: the row is left in state 1.
        setNetwork(-1);
        Uri row = new TransportHelper(resolver).transport(ACCOUNT_NAME, local.getPath(),
                "/up.bin", true, -1, -1, null);
        ContentValues running = new ContentValues();
        running.put("state", 1);
        resolver.update(row, running, null, null);
        assertEquals(1, state(resolver, row));

        // The account service removes the account, then tells the apps.
        AccountManager.get(context).removeAccountExplicitly(mAccount);
        context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED")
                .putExtra("extra_update_type", 1).putExtra("extra_account", mAccount));

        // Each logout listener in turn: file db rebuilt, transfer reset, then the index cleared.
        waitFor("file db rebuilt, transfer reset and index cleared",
                () -> count(resolver, kept) == 0 && state(resolver, row) == 0
                        && count(resolver, LocalIndex.getContentUri()) == 0);
        assertEquals(null, prefs.getString("synced_account", null));
        assertNull(index.find(ACCOUNT_NAME, sha1));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container)
                instanceof LoginFragment);
    }

    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static int state(ContentResolver resolver, Uri row) {
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            return c.moveToFirst() ? new TransItem(c).getState() : -1;
        }
    }
}
